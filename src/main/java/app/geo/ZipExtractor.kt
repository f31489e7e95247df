package app.geo

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Helper object for extracting Zip files.
 *
 */
object ZipExtractor {

    /**
     * Errors are reported, not thrown, so one failed entry does not stop the rest. A partly
     * written file may remain.
     */
    private fun copyStreamToFile(stream: InputStream, file: File) {
        try {
            BufferedOutputStream(FileOutputStream(file)).use { bos ->
                stream.copyTo(bos)
            }
        } catch (e: Exception) {
            Logger.report(e)
        }

    }

    // true if file lies within dir, guards against entry names like "../x"
    private fun isInside(dir: File, file: File): Boolean {
        // canonicalPath resolves ".." and symbolic links before the comparison.
        val dirPath = dir.canonicalPath
        // The trailing separator stops a sibling such as "/data/out2" from matching the prefix
        // "/data/out".
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    /**
     * Unzip zipped content from [zipFilePath] to [destDir].
     *
     * @param zipFilePath The zip file
     * @param destDir The destination folder
     */
    fun unzipTo(zipFilePath: File, destDir: File) {
        ZipFile(zipFilePath).use { zf ->
            val zEnum = zf.entries().asSequence()

            // Entries that resolve outside destDir are skipped without notice.
            for (ze in zEnum) {
                zf.getInputStream(ze).use { stream ->
                    if (!ze.isDirectory) {
                        // Parent folders are not created here. If no earlier directory entry made
                        // them, the write fails and is only reported.
                        val outFile = File(destDir, ze.name)
                        if (isInside(destDir, outFile)) {
                            copyStreamToFile(stream, outFile)
                        }
                    } else {
                        val newFolder = File(destDir, ze.name)
                        if (isInside(destDir, newFolder)) {
                            // mkdir, not mkdirs, so the parent must already exist.
                            newFolder.mkdir()
                        }
                    }

                }
            }
        }
    }
}
