/*
 * Loads and saves MIDI projects kept as zip archives that hold a JSON document, builds a fresh
 * project, and updates pad toggle states. Each loader opens a zip and copies the matching entry to
 * extract.tmp in the app's external files directory. It then parses that file with Gson into a
 * MidiProject; saveProject does the reverse by writing the Gson JSON as a single project.json
 * entry. saveActiveProject and getLastOpenedProject share current_project.zip in the internal
 * files directory, and the user's chosen path is kept in default shared preferences.
 */
package net.raltenix.midi_controller.model

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.Reader
import java.lang.reflect.InvocationTargetException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import net.raltenix.midi_clock_service.MidiClockService
import net.raltenix.midi_controller.R
import net.raltenix.midi_controller.utils.FilesUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectMapPadsPad
import net.raltenix.midi_project.MidiProjectMapPadsPadExpanded

/**
 * Holds no fields; the only shared state is on disk and in preferences, and all three loaders
 * write the same extract.tmp path.
 */
@Suppress("HardCodedStringLiteral")
object MainActivityViewModelProjectUtils {
    /**
     * Builds a project in memory without touching disk. Track 0 gets channel -1 and an empty
     * label, channels 0, 1, 2 and 9 get program settings, and sequence 0 gets an empty label and a
     * length of two bars.
     */
    fun getNewProject(context: Context?): MidiProject {
        Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::getNewProject")
        // create new project:
        val newProject = MidiProject()

        // -- track -> set channel -1:
        newProject.getTrack(0).channelNumber = 0xFFFFFFFF.toInt()

        newProject.getTrack(0).label = ""

        // -- channels program:
        newProject.setChannelProgram(0, null, 0, 0, 24, false)

        // - 32 = acoustic bass
        newProject.setChannelProgram(1, null, 0, 0, 32, false)

        // Channel 2 gets value 0 in the same argument slot that carries 24 and 32 above.
        newProject.setChannelProgram(2, null, 0, 0, 0, false)

        // -- for drums set program (kit) to 128 = GM Drums kit
        newProject.setChannelProgram(9, null, 0, 128, 0, false)

        // -- sequence -> set label to empty string:
        newProject.getSequence(0)?.setLabel("")

        // -- sequence -> set first one as 2 bars:
        newProject.setSequenceNumberOfBars(0, 2)

        // The toast is shown before returning, so this must run on a thread that can show toasts,
        // typically the main thread.
        Toast.makeText(context, context?.getString(R.string.project_created), Toast.LENGTH_SHORT).show()

        return newProject
    }

    /**
     * Extracts the project entry of projectZipFile to extract.tmp, parses it, deletes the temp
     * file and returns the project. Returns null when the zip cannot be read, has no matching
     * entry, or holds malformed JSON. Read errors are logged and swallowed, so a missing zip shows
     * up later as the "projectFile is null" log.
     */
    fun getProject(context: Context?, projectZipFile: File): MidiProject? {
        // extract project.json
        var projectJsonFile: File? = null
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // file fails.
        var zis: ZipInputStream? = null
        try {
            zis = ZipInputStream(BufferedInputStream(FileInputStream(projectZipFile)))

            // get the zipped file list entry
            var ze = zis.nextEntry

            // 8192-byte copy buffer reused for every matching entry.
            val buffer = ByteArray(8192)

            // nextEntry positions the stream at the next entry's data and returns null after the
            // last entry, which ends the loop.
            while (ze != null) {
                if (!ze.isDirectory) {
                    val outputDir = context?.getExternalFilesDir(null)
                    // An entry matches if its name contains a dot plus the project extension
                    // string, or ends with .json; the project.json written by saveProject matches
                    // the second test. When several entries match, each overwrites extract.tmp, so
                    // the last one is the one parsed.
                    if (ze.name.contains("." + context?.getString(R.string.project_file_extension)) || ze.name.endsWith(
                            ".json"
                        )
                    ) {
                        projectJsonFile = File(outputDir, "extract.tmp")

                        val fos = FileOutputStream(projectJsonFile)
                        try {
                            var count = zis.read(buffer)
                            // read returns -1 at the end of the current entry, so this copies only
                            // this entry, not the rest of the archive.
                            while (count > 0) {
                                fos.write(buffer, 0, count)
                                count = zis.read(buffer)
                            }
                        } finally {
                            // Closing in finally releases the file handle even when a read fails
                            // midway; the exception then reaches the outer catch.
                            fos.close()
                        }
                    }
                }
                ze = zis.nextEntry
            }
        } catch (e: IOException) {
            Log.e(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::getProject() IOException: ${
                    e.stackTrace.contentToString()
                }"
            )
            e.printStackTrace()
        }catch(e: IllegalStateException){
            Log.e(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::getProject() IllegalStateException: ${
                    e.stackTrace.contentToString()
                }"
            )
            e.printStackTrace()
        } finally {
            // Closing the zip stream also closes the buffered and file streams it wraps.
            zis?.close()
        }

        // projectJsonFile is assigned before its output stream opens, so exists() also covers a
        // create that failed.
        if (projectJsonFile != null && projectJsonFile.exists()) {
            val reader: Reader = FileReader(projectJsonFile)
            val gson: Gson? = Gson()
            try {
                // Gson can return null, for example for an empty file, so the result is nullable.
                val midiProject: MidiProject? = gson?.fromJson(reader, MidiProject::class.java)

                // A failed delete is only logged and does not change the returned project.
                if(!projectJsonFile.delete()){
                    Log.d(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::getProject() temp file not deleted: " + projectJsonFile.path
                    )
                }

                return midiProject
            } catch (jse: JsonSyntaxException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getProject() JsonSyntaxException: $jse"
                )
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getProject() JsonSyntaxException: ${jse.message}"
                )
            } finally {
                // Runs on both the return path and the syntax-error path.
                reader.close()
            }
        }else{
            if(projectJsonFile == null){
                Log.d(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getProject() projectFile is null: " + projectZipFile.path
                )
            }else{
                Log.d(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getProject() projectFile not exists(): " + projectZipFile.path
                )
            }
        }

        return null
    }
    
    /**
     * Reads the path that saveActiveProject stored under prefs_project_user_file_path; returns
     * null if none was stored.
     */
    fun getLastOpenedProjectUserFilePath(activity: Context?): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        return preferences.getString(activity?.getString(R.string.prefs_project_user_file_path), null)
    }

    /**
     * Loads the project autosaved by saveActiveProject from filesDir/current_project.zip, using
     * the same extraction as getProject. Returns null when there is no context, when the zip is
     * missing or unreadable, or when the JSON is malformed.
     */
    @Throws(FileNotFoundException::class)
    fun getLastOpenedProject(activity: Context?): MidiProject? {
        val filesDir: File? = activity?.filesDir
        if (filesDir != null) {
            // extract project.json
            val lastProjectFile = File(filesDir, "current_project.zip")

            var projectJsonFile: File? = null
            var zis: ZipInputStream? = null
            try {
                // A missing current_project.zip raises FileNotFoundException here, which is an
                // IOException and so is logged by the catch below.
                zis = ZipInputStream(BufferedInputStream(FileInputStream(lastProjectFile)))

                // get the zipped file list entry
                var ze = zis.nextEntry

                val buffer = ByteArray(8192)

                while (ze != null) {
                    if (!ze.isDirectory) {
                        val outputDir = activity?.getExternalFilesDir(null)
                        if (ze.name.contains("." + activity?.getString(R.string.project_file_extension)) || ze.name.endsWith(
                                ".json"
                            )
                        ) {
                            projectJsonFile = File(outputDir, "extract.tmp")

                            val fos = FileOutputStream(projectJsonFile)
                            try {
                                var count = zis.read(buffer)
                                while (count > 0) {
                                    fos.write(buffer, 0, count)
                                    count = zis.read(buffer)
                                }
                            } finally {
                                fos.close()
                            }
                        }
                    }
                    ze = zis.nextEntry
                }
            } catch (e: IOException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject IOException: ${
                        e.stackTrace.contentToString()
                    }"
                )
                e.printStackTrace()
            }catch(e: IllegalStateException){
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject IllegalStateException: ${
                        e.stackTrace.contentToString()
                    }"
                )
                e.printStackTrace()
            } finally {
                zis?.close()
            }

            if (projectJsonFile != null && projectJsonFile.exists()) {
                val reader: Reader = FileReader(projectJsonFile)
                val gson: Gson? = Gson()
                try {
                    // Returns straight from the try; the finally still closes the reader.
                    return gson?.fromJson(reader, MidiProject::class.java)
                } catch (jse: JsonSyntaxException) {
                    Log.e(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject JsonSyntaxException: ${jse.message}"
                    )

                    // On a syntax error the extracted file is removed before control falls through
                    // to return null.
                    if(!projectJsonFile.delete()){
                        Log.d(
                            "Volcano",
                            "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject temp file not deleted: " + projectJsonFile.path
                        )
                    }

                } finally {
                    reader.close()
                }
            }
        }

        return null
    }

    /**
     * Copies the bundled project_default raw resource to filesDir/project_default.<extension>,
     * replacing any earlier copy, then extracts and parses it like getProject. Returns null when
     * the context or filesDir is missing or no entry matched. A JsonSyntaxException is not caught
     * here and reaches the caller, and so does any failure from the copy step.
     */
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun getDefaultProject(activity: Context?): MidiProject? {
        // copy the default project raw resource into the files dir:
        val midiProjectPath: String? = activity?.filesDir?.path
        if(activity != null && midiProjectPath != null) {
            // With an extension string ext, the path is <filesDir>/project_default.ext; the entry
            // filter below uses the same string.
            val midiProjectPathFileName = midiProjectPath + "/project_default." + activity.getString(
                R.string.project_file_extension
            )

            FilesUtils.copyRawToPath(
                activity,
                R.raw.project_default,
                midiProjectPathFileName,
            )

            val midiProjectFile = File(midiProjectPathFileName)

            // extract project.json
            var projectJsonFile: File? = null
            var zis: ZipInputStream? = null
            try {
                zis = ZipInputStream(BufferedInputStream(FileInputStream(midiProjectFile)))

                // get the zipped file list entry
                var ze = zis.nextEntry

                val buffer = ByteArray(8192)

                while (ze != null) {
                    if (!ze.isDirectory) {
                        val outputDir = activity.getExternalFilesDir(null)
                        if (ze.name.contains("." + activity.getString(R.string.project_file_extension)) || ze.name.endsWith(
                                ".json"
                            )
                        ) {
                            projectJsonFile = File(outputDir, "extract.tmp")

                            val fos = FileOutputStream(projectJsonFile)
                            try {
                                var count = zis.read(buffer)
                                while (count > 0) {
                                    fos.write(buffer, 0, count)
                                    count = zis.read(buffer)
                                }
                            } finally {
                                fos.close()
                            }
                        }
                    }
                    ze = zis.nextEntry
                }
            } catch (e: IOException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::loadZipProject IOException: ${
                        e.stackTrace.contentToString()
                    }"
                )
                e.printStackTrace()
            }catch(e: IllegalStateException){
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::loadZipProject IllegalStateException: ${
                        e.stackTrace.contentToString()
                    }"
                )
                e.printStackTrace()
            } finally {
                zis?.close()
            }

            if (projectJsonFile != null && projectJsonFile.exists()) {
                val reader: Reader = FileReader(projectJsonFile)
                val gson: Gson? = Gson()
                // use closes the reader even if parsing throws.
                val midiProject: MidiProject? = reader.use { gson?.fromJson(it, MidiProject::class.java) }

                if(!projectJsonFile.delete()){
                    Log.d(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::loadZipProject temp file not deleted: " + projectJsonFile.path
                    )
                }

                return midiProject
            }
        }

        activity?.resources?.openRawResource(R.raw.project_default)
            ?.bufferedReader().use { it?.readText() }  // defaults to UTF-8

        // Reached when there is no context or filesDir, or when extraction produced no file.
        return null
    }

    /**
     * Writes project as a zip with one entry, project.json, holding the Gson JSON in UTF-8, and
     * replaces the file's content. Returns true only after the zip stream has been written and
     * closed. A null project returns false without opening the file, and an IOException is logged
     * and returns false.
     */
    fun saveProject(
        activity: Context?,
        project: MidiProject?,
        file: File,
        setAsCurrentEditProject: Boolean,
    ): Boolean {
        var success = false

        // 2048-byte chunk size for copying the JSON bytes into the entry.
        val buffer = ByteArray(2 * 1024)
        var fos: FileOutputStream? = null
        try {
            // convert project to json string:
            if (project != null) {
                val gson = Gson()
                val projectJsonData = gson.toJson(project)

                fos = FileOutputStream(file.path)
                val dest = BufferedOutputStream(fos)
                // Stream chain: the ZipOutputStream compresses into the buffered stream, which
                // writes to fos.
                val out = ZipOutputStream(dest)

                // project data as bytes:
                val bis = ByteArrayInputStream(projectJsonData.toByteArray(Charsets.UTF_8))

                // Reads the in-memory JSON bytes, with an internal buffer the same size as the
                // copy chunk.
                val origin = BufferedInputStream(bis, buffer.size)

                // first entry: json project
                run {
                    val entry = ZipEntry("project.json")
                    out.putNextEntry(entry)
                    var count: Int
                    // Each read stores its chunk length in count; the loop stops when read returns
                    // -1.
                    while (origin.read(buffer, 0, buffer.size)
                            .also { count = it } != -1
                    ) {
                        out.write(buffer, 0, count)
                    }

                    origin.close()
                }

                // Closing finishes the entry, writes the archive's central directory and closes
                // dest and fos; without it the file cannot be read back as a zip.
                out.close()
                success = true
            }
        } catch (e: IOException) {
            Log.d(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::saveProject IOException: ${Log.getStackTraceString(e)}"
            )
            e.printStackTrace()
        } finally {
            // After a failed write the file is closed here too; a close after out.close() does
            // nothing.
            fos?.close()
        }

        return success
    }

    /**
     * Autosaves project to filesDir/current_project.zip, the file getLastOpenedProject reads. It
     * also records midiProjectUserFilePath for getLastOpenedProjectUserFilePath. Returns false
     * when context or project is null, and otherwise the result of saveProject.
     */
    fun saveActiveProject(context: Context?, project: MidiProject?, midiProjectUserFilePath: String?): Boolean{
        Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::saveActiveProject midiProjectUserFilePath: $midiProjectUserFilePath")

        var success = false

        if(context != null && project != null) {
            success = saveProject(
                context,
                project,
                File(context.filesDir, "current_project.zip"),
                false
            )

            // The path is stored whatever saveProject returned; apply() makes the value readable
            // at once and writes it to disk asynchronously.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString(
                context.getString(R.string.prefs_project_user_file_path),
                midiProjectUserFilePath
            )
            editor.apply()
        }

        return success
    }

    // expanded start/continue pads toggle state follows whether the clock service is running
    fun setPadsMapsEntriesExpandedToggleStatesFromMidiClockService(midiProject: MidiProject?, midiClockService: MidiClockService?) {
        // Does nothing unless both arguments are non-null; start and continue pads both receive
        // the same isRunning() value.
        if(midiProject != null && midiClockService != null) {
            setPadsMapsEntriesExpandedStartToggleState(midiProject, midiClockService)
            setPadsMapsEntriesExpandedContinueToggleState(midiProject, midiClockService)
        }
    }

    /**
     * Sets every expanded pad of TYPE_START to the service's running state.
     */
    private fun setPadsMapsEntriesExpandedStartToggleState(midiProject: MidiProject?, midiClockService: MidiClockService?){
        if (midiProject != null && midiClockService != null) {
            setPadsMapsEntriesExpandedToggleState(
                midiProject,
                MidiProjectMapPadsPadExpanded.TYPE_START,
                midiClockService.isRunning()
            )
        }
    }

    /**
     * Sets every expanded pad of TYPE_CONTINUE to the service's running state.
     */
    private fun setPadsMapsEntriesExpandedContinueToggleState(midiProject: MidiProject?, midiClockService: MidiClockService?){
        if (midiProject != null && midiClockService != null) {
            setPadsMapsEntriesExpandedToggleState(
                midiProject,
                MidiProjectMapPadsPadExpanded.TYPE_CONTINUE,
                midiClockService.isRunning()
            )
        }
    }

    /**
     * Visits every map, every row of its pad grid and every column of that row, using each row's
     * own indices so rows of different lengths are handled. Only pads whose type is TYPE_EXPANDED
     * and whose expanded.type equals expandedType are changed, through setPadsMapEntryToggleState
     * with their map, row and column indices.
     */
    private fun setPadsMapsEntriesExpandedToggleState(midiProject: MidiProject, expandedType: Int, enable: Boolean){
        val maps = midiProject.maps
        for (mapIndex in maps.indices) {
            val pads = maps[mapIndex].pads
            for (rowIndex in pads.indices) {
                for (col in pads[rowIndex].indices) {
                    // pad type 5: expanded pad
                    if (pads[rowIndex][col].type == MidiProjectMapPadsPad.TYPE_EXPANDED ) {
                        // expanded is read only after the type check, so pads of other types are
                        // not asked for it.
                        if (pads[rowIndex][col].expanded.type == expandedType) {
                            midiProject.setPadsMapEntryToggleState(
                                mapIndex,
                                rowIndex,
                                col,
                                enable
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the grid the same way as the expanded variant but selects TYPE_APP pads whose app.type
     * equals appType; a null project is ignored.
     */
    fun setPadsMapsEntriesAppToggleState(midiProject: MidiProject?, appType: Int, enable: Boolean){
        if (midiProject != null) {
            val maps = midiProject.maps
            for (mapIndex in maps.indices) {
                val pads = maps[mapIndex].pads
                for (rowIndex in pads.indices) {
                    for (col in pads[rowIndex].indices) {
                        // pad type 6: app pad
                        if (pads[rowIndex][col].type == MidiProjectMapPadsPad.TYPE_APP ) {
                            if (pads[rowIndex][col].app.type == appType) {
                                midiProject.setPadsMapEntryToggleState(
                                    mapIndex,
                                    rowIndex,
                                    col,
                                    enable
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
