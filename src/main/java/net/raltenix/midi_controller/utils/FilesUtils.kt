/*
 * Helpers for file handling, centred on unzip, which extracts an archive into an existing
 * directory. unzip first empties that directory and then reads the archive twice: once to create
 * directory entries and once to write file entries. In both passes it skips any entry whose path
 * resolves outside the destination. Failures mostly come back as -1 or false with a log, while
 * copyRawToPath lets IOException escape.
 */
package net.raltenix.midi_controller.utils

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object FilesUtils {
    private const val TAG_NAME = "MidiController"

    fun getSize(filePath:String?):Long {
        val file:File? = if (filePath != null) File(filePath) else null
        // -1 marks a null path or a missing file, keeping it apart from an existing empty file,
        // which gives 0.
        return if(file != null && file.exists())file.length() else -1
    }

    fun getResourceSize(context:Context, resId:Int):Long {
        val inputStream:InputStream = context.resources.openRawResource(resId)
        try {
            // The size comes from available(), the count readable without blocking, rather than
            // from reading the whole stream; -1 means that call failed.
            return inputStream.available().toLong();
        } catch (e:IOException) {
            e.printStackTrace()
            return -1
        } finally {
            inputStream.close()
        }
    }

    fun removeExtension(fileName:String?):String? {
        var fileName:String? = fileName
        // Names of length 0 or 1 come back unchanged, and only the part from the last dot on is
        // removed: "a.b.mid" gives "a.b" and ".mid" gives "".
        if (fileName != null && fileName.length > 1) {
            if (fileName.lastIndexOf(".") >= 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."))
            }
        }
        return fileName
    }

    @Throws(IOException::class)
    fun copyRawToPath(context: Context?, id:Int, dstPath:String):Boolean {
        val inputStream:InputStream? = context?.resources?.openRawResource(id)
        // With a null context the copy is skipped and dstPath is not created; an existing file at
        // dstPath is overwritten.
        inputStream?.let {
            val fos:FileOutputStream = FileOutputStream(dstPath)
            val buf:ByteArray = ByteArray(1024)
            try {
                var len:Int = inputStream.read(buf)
                // The loop ends when read returns -1 at end of stream, and the finally closes both
                // streams even if a write throws.
                while (len > 0) {
                    fos.write(buf, 0, len)
                    len = inputStream.read(buf)
                }
            } finally {
                inputStream.close()
                fos.close()
            }
        }
        return true

    }

    /**
     * Only the contents are removed, so the directory itself stays for unzip to write into;
     * failures on single files are ignored.
     */
    private fun deleteDirectoryFiles(directoryPath:String?):Boolean {
        val directory:File? = if (directoryPath != null) File(directoryPath) else null
        if (directory != null && directory.isDirectory()) { // Get all files in this directory
            directory.listFiles()?.forEach {
                deleteFilesRec(it.path)
            }
        }
        return true
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; the returned value
     * reflects only this path's own delete.
     */
    private fun deleteFilesRec(path:String):Boolean {
        val file = File(path)
        if(file.isDirectory) {
            file.listFiles()?.forEach {
                deleteFilesRec(it.path)
            }
        }
        return file.delete()
    }

    // Guards against archive entries that would resolve outside the destination directory
    private fun isInsideDirectory(directory:File, file:File):Boolean {
        // The trailing separator stops a sibling such as /data/out2 from matching /data/out, and
        // canonical paths resolve ".." segments before the comparison.
        val directoryPath = directory.canonicalPath + File.separator
        return file.canonicalPath.startsWith(directoryPath)
    }

    fun unzip(filePath:String?, dstDirectoryPath:String?):Boolean {
        Log.d(TAG_NAME, TAG_NAME + " FilesUtils::unzip filePath: " + filePath)
        Log.d(TAG_NAME, TAG_NAME + " FilesUtils::unzip dstDirectoryPath: " + dstDirectoryPath)
        val file:File? = if (filePath != null) File(filePath) else null
        val dstDir:File? = if (dstDirectoryPath != null) File(dstDirectoryPath) else null

        var result:Boolean = false;
        // Both the archive and the destination must already exist; otherwise nothing is touched
        // and false is returned.
        if(file != null
            && file.exists()
            && dstDir != null
            && dstDir.exists()) {
            // Emptying the destination first means files from an earlier extraction do not
            // survive.
            deleteDirectoryFiles(dstDir.path)
            var zipIS:ZipInputStream? = null
            try {
                val fileIS = FileInputStream(file)
                val bufferIS = BufferedInputStream(fileIS)
                zipIS =  ZipInputStream(bufferIS)
                var ze:ZipEntry? = null
                // The also block stores each entry in ze while the loop tests it for null.
                while (zipIS.nextEntry.also { ze = it } != null) {
                    if (ze!!.isDirectory) {
                        val str:String? = ze!!.name
                        Log.d(TAG_NAME, TAG_NAME + " FilesUtils::unzip mkdirs: " + ze!!.name + " in " + dstDir)
                        str?.let {
                            val dir = File(dstDir, str)
                            if (isInsideDirectory(dstDir, dir)) {
                                dir.mkdirs()
                            }
                        }
                    }
                }
                // An I/O error in either pass leaves false, but entries skipped for leaving the
                // destination are not errors.
                result = true
            } catch (e:FileNotFoundException) {
                Log.d(TAG_NAME, TAG_NAME + " FilesUtils::unzip FileNotFoundException")
                e.printStackTrace()
                result = false
            } catch (e:IOException) {
                Log.d(TAG_NAME, TAG_NAME + " FilesUtils::copyLocalCatalog IOException")
                e.printStackTrace()
                result = false
            } finally {
                zipIS?.close()
            }

            // A ZipInputStream reads only forward, so the second pass reopens the archive from the
            // start.
            try {
                val fileIS = FileInputStream(file)
                val bufferIS = BufferedInputStream(fileIS)
                zipIS =  ZipInputStream(bufferIS)

                val buf: ByteArray = ByteArray(8 * 1024)
                var i:Int? = null
                var ze:ZipEntry? = null
                while (zipIS.nextEntry.also { ze = it } != null) {
                    if (!ze!!.isDirectory()) {
                        val dstFilePath:String = ze!!.name ?: ""
                        val dstFile = File(dstDir, dstFilePath)
                        // An entry such as "../x" resolves outside dstDir and is skipped.
                        if (!isInsideDirectory(dstDir, dstFile)) {
                            continue
                        }
                        val parent:File? = dstFile.parentFile
                        if (parent != null) {
                            if (!parent.exists()) {
                                // Parents are also made here because an archive may list a file
                                // without a matching directory entry.
                                parent.mkdirs();
                            }
                        }

                        val out = FileOutputStream(dstFile)
                        try {
                            // zipIS.read returns -1 at the end of the current entry, so this loop
                            // copies just that entry's bytes.
                            i = zipIS.read(buf)
                            while (i != -1) {
                                out.write(buf, 0, i!!);
                                i = zipIS.read(buf)
                            }
                        } finally {
                            out.close();
                        }
                    }
                }
            } catch (e:FileNotFoundException) {
                Log.d(TAG_NAME, TAG_NAME + " FilesUtils::copyLocalCatalog FileNotFoundException")
                e.printStackTrace()
                result = false
            } catch (e:IOException) {
                Log.d(TAG_NAME, TAG_NAME + " FilesUtils::copyLocalCatalog IOException")
                e.printStackTrace()
                result = false
            } finally {
                zipIS?.close()
            }
        }
        return result
    }
}
