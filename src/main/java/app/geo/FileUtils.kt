package app.geo

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * File helpers: copying, sizes on disk, free space, names.
 */
object FileUtils {

    @JvmStatic
    @Throws(IOException::class)
    fun copy(src: File, dst: File) {
        src.inputStream().use { input -> copyToFile(input, dst) }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) = copy(src, dst)

    /** Writes the stream into the file, replacing its content. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyToFile(input: InputStream, dst: File) {
        dst.outputStream().use { out -> input.copyTo(out) }
    }

    /** Copies the file into the directory under its own name and returns the copy. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyToDir(src: File, dir: File): File {
        dir.mkdirs()
        val dst = File(dir, src.name)
        copy(src, dst)
        return dst
    }

    /** Deletes everything inside the directory; the directory stays. */
    @JvmStatic
    fun clearDirectory(dir: File?) {
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    @JvmStatic
    fun clear(dir: File?) = clearDirectory(dir)

    /** Deletes the entry name of dir if it exists; a directory only when recursive. */
    @JvmStatic
    fun deleteExisting(dir: File, name: String, recursive: Boolean): Boolean {
        val f = File(dir, name)
        if (!f.exists()) return false
        return if (f.isDirectory && recursive) f.deleteRecursively() else f.delete()
    }

    /** The child at the relative path under root; its parent folders are made when asked. */
    @JvmStatic
    fun getChildFile(root: File, relativePath: String, createParents: Boolean): File {
        val f = File(root, relativePath)
        if (createParents) f.parentFile?.mkdirs()
        return f
    }

    /** Total length of the files under dir. */
    @JvmStatic
    fun directorySize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    @JvmStatic
    fun getFreeSpace(dir: File): Long = if (dir.exists()) StatFs(dir.path).availableBytes else 0L

    @JvmStatic
    fun freeSpace(dir: File): Long = getFreeSpace(dir)

    @JvmStatic
    fun getBlockSize(dir: File): Long = if (dir.exists()) StatFs(dir.path).blockSizeLong else 4096L

    /** The space a file of the given length takes: whole blocks. */
    @JvmStatic
    fun sizeOnDisk(length: Long, blockSize: Long): Long {
        if (blockSize <= 0) return length
        return (length + blockSize - 1) / blockSize * blockSize
    }

    @JvmStatic
    fun isWritable(dir: File): Boolean = dir.isDirectory && dir.canWrite()

    @JvmStatic
    fun isReadWritable(dir: File): Boolean = dir.isDirectory && dir.canRead() && dir.canWrite()

    /** The extension after the last dot, lower case, or "" without one. */
    @JvmStatic
    fun fileExtension(name: String): String {
        val i = name.lastIndexOf('.')
        return if (i < 0 || i == name.length - 1 || name.indexOf('/', i) >= 0) "" else name.substring(i + 1).lowercase()
    }

    @JvmStatic
    fun getExtension(f: File): String = fileExtension(f.name)

    /** The name with characters that file systems refuse replaced by '_'. */
    @JvmStatic
    fun sanitizeFileName(name: String): String = name.trim().replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")

    /** The last segment of a path, or null. */
    @JvmStatic
    fun displayName(path: String?): String? = path?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }

    /** The display name of a content or file uri. */
    @JvmStatic
    fun getFileName(ctx: Context, uri: Uri): String? {
        if (uri.scheme == "content") {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) return c.getString(0)
            }
        }
        return displayName(uri.path)
    }
}
