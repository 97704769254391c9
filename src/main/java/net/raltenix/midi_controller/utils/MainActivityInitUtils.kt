/*
 * Prepares the app's files when the main activity starts. It records the install version once in
 * shared preferences, copies the bundled sound font raw resource to external app storage, and
 * copies the bundled catalog archive beside it and unzips it into a catalog folder. Each copy
 * decides whether to redo its work by comparing the byte size of the file already on disk with the
 * size of the raw resource. The catalog outcome is also stored in preferences, and init reports
 * success only when both the sound font and the catalog are in place.
 */
package net.raltenix.midi_controller.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import java.io.File
import java.io.IOException
import net.raltenix.midi_controller.MainActivity
import net.raltenix.midi_controller.R

object MainActivityInitUtils {

    fun init(activity: MainActivity?): Boolean {
        saveAppInstallVersion(activity)

        // Both copy results are stored in locals before the && is evaluated, so a failed sound
        // font copy does not stop the catalog from being copied.
        val soundFontCopied = copyDefaultSoundFont(activity, R.raw.default_soundfont)
        val catalogCopied = copyLocalCatalog(activity, R.raw.catalog)

        return catalogCopied && soundFontCopied
    }

    /**
     * Joins the external files directory and the configured file name. It returns null when the
     * context is null or that directory is missing, and the copy below then reports failure.
     */
    fun getDefaultSoundFontPath(context: Context?): String? {
        val externalFilesDir = context?.getExternalFilesDir(null)

        return if (externalFilesDir != null && externalFilesDir.exists()) externalFilesDir.path + "/" +
                context.getString(R.string.default_soundfont_file_name) else null
    }

    private fun copyDefaultSoundFont(activity: Activity?, resourceId: Int): Boolean {
        var soundFontCopied = false
        if (activity != null) {
            val soundFontFilePath = getDefaultSoundFontPath(activity)
            if (soundFontFilePath != null) {
                val soundFontSize = FilesUtils.getSize(soundFontFilePath)
                val resourceSize = FilesUtils.getResourceSize(activity, resourceId)
                // A matching size counts as proof that the file is current: a 1000-byte resource
                // over a 1000-byte file skips the copy, and any other size rewrites the file. A
                // copy exception is only printed and leaves the result false.
                if (resourceSize == soundFontSize) {
                    soundFontCopied = true
                } else {
                    try {
                        soundFontCopied = FilesUtils.copyRawToPath(activity, resourceId, soundFontFilePath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return soundFontCopied
    }

    /**
     * Returns false when the activity is null, the catalog dir cannot be made or an attempted
     * unzip fails. If no re-unzip is needed, it stays true.
     */
    private fun copyLocalCatalog(activity: Activity?, resourceId: Int): Boolean {
        var catalogCopied = true
        var catalogUnzipped = false
        if (activity != null) {
            val appDir = activity.getExternalFilesDir(null)
            val catalogDirDstPath: String = appDir.toString() + "/catalog"
            val catalogDirDst = File(catalogDirDstPath)
            var catalogDirExists = catalogDirDst.exists()
            if (!catalogDirExists) {
                catalogDirExists = catalogDirDst.mkdirs()
            }
            if (catalogDirExists) {
                val catalogZipDstPath: String = appDir.toString() + "/catalog.zip"
                val catalogZipSize = FilesUtils.getSize(catalogZipDstPath)
                val catalogZipResourceSize = FilesUtils.getResourceSize(activity, resourceId)
                // A size difference between the stored zip and the resource, or an empty catalog
                // folder, forces a fresh copy and unzip.
                var forceReUnzip = catalogZipResourceSize != catalogZipSize
                if (catalogDirDst.exists() && catalogDirDst.isDirectory) {
                    val list = catalogDirDst.listFiles()
                    if (list.isEmpty()) {
                        forceReUnzip = true
                    }
                }
                val zipFile = File(catalogZipDstPath)
                if (forceReUnzip) {
                    Log.d("Volcano", "Volcano MainActivityInitUtils::copyLocalCatalog START UNZIPPING")
                    if (zipFile.exists()) {
                        val zipFileDeleted = zipFile.delete()
                        // If the old zip cannot be deleted, this flag turns true, so the raw copy
                        // below is skipped and the unzip runs on the file already there. The
                        // flag's final value comes from the unzip.
                        catalogUnzipped = !zipFileDeleted
                    }
                    // the raw resource is only copied when no old zip is left in place
                    if (!catalogUnzipped) {
                        try {
                            FilesUtils.copyRawToPath(activity, resourceId, catalogZipDstPath)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // A copy exception above is only printed, so this unzip result alone decides
                    // whether the catalog counts as copied.
                    catalogUnzipped = FilesUtils.unzip(catalogZipDstPath, catalogDirDstPath)
                    catalogCopied = catalogUnzipped
                }

                // Written on every run where the catalog dir exists or could be created: true when
                // no re-unzip was needed, else the unzip result.
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = prefs.edit()
                editor.putBoolean(activity.getString(R.string.prefs_catalog_well_unzipped), catalogCopied)
                editor.apply()
            } else {
                Log.e(
                    "Volcano", "Volcano MainActivityInitUtils::copyLocalCatalog catalogDir NOT EXISTS: " +
                            "$catalogDirExists, catalogDirDstPath: ${catalogDirDst.path}"
                )
                catalogCopied = false
            }
        } else {
            catalogCopied = false
        }

        return catalogCopied
    }

    /**
     * Prefers external app storage and falls back to the internal files directory when the
     * external one is null or absent. With a null activity both lookups give null.
     */
    fun getAppDir(activity: MainActivity?): File? {
        var appDir = activity?.getExternalFilesDir(null)

        if (appDir == null || !appDir.exists()) {
            appDir = activity?.filesDir
        }

        return appDir
    }

    /**
     * Writes the install version only when the key is absent, so the value from the first run is
     * kept on later launches.
     */
    private fun saveAppInstallVersion(activity: MainActivity?) {
        activity?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)

            if (!prefs.contains(it.getString(R.string.prefs_install_version))) {
                prefs.edit().apply {
                    putInt(it.getString(R.string.prefs_install_version), 14)
                    apply()
                }
            }
        }
    }
}
