package app.geo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import com.miberen.mapapp.StringIds2
import utils.FileWalker
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * File helpers: copying, clearing folders, sizes and free space, names and extensions, and the
 * content uris the app's FileProvider hands out for sharing.
 */
object FileUtils {

    class FileInfo(val name: String, val size: Long)

    /** Deletes everything inside [dir]; the folder itself stays. */
    fun clear(dir: File?) {
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    @Throws(IOException::class)
    fun clearDirectory(dir: File) {
        dir.listFiles()?.forEach {
            if (!it.deleteRecursively()) throw IOException("Could not delete ${it.absolutePath}")
        }
    }

    @Throws(IOException::class)
    fun copy(src: File, dest: File) = copyFile(src, dest)

    @Throws(IOException::class)
    fun copy(input: InputStream, dest: File) = copyToFile(input, dest)

    @Throws(IOException::class)
    fun copyFile(src: File, dest: File) {
        FileInputStream(src).use { copyToFile(it, dest) }
    }

    /** Copies [file] into [dir] under its own name and returns the copy. */
    @Throws(IOException::class)
    fun copyToDir(file: File, dir: File): File {
        val dest = File(dir, file.name)
        copyFile(file, dest)
        return dest
    }

    @Throws(IOException::class)
    fun copyToFile(input: InputStream, dest: File) {
        dest.parentFile?.mkdirs()
        input.use { inp -> FileOutputStream(dest).use { inp.copyTo(it) } }
    }

    /** Deletes [name] in [dir] if it is there; [recursive] also deletes a folder's content. */
    fun deleteExisting(dir: File, name: String, recursive: Boolean): Boolean {
        val f = File(dir, name)
        if (!f.exists()) return false
        return if (recursive) f.deleteRecursively() else f.delete()
    }

    fun directorySize(dir: File): Long {
        var total = 0L
        visitFiles(dir, object : FileWalker.FileVisitor<File>() {
            override fun onItem(file: File) {
                if (file.isFile) total += file.length()
            }
        })
        return total
    }

    /** The last segment of [path], or null for a null or empty path. */
    fun displayName(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        return path.substringAfterLast('/').ifEmpty { null }
    }

    /** The extension of [name] without its dot, or null when it has none. */
    fun fileExtension(name: String?): String? {
        if (name == null) return null
        val base = name.substringAfterLast('/')
        val dot = base.lastIndexOf('.')
        return if (dot < 0 || dot == base.length - 1) null else base.substring(dot + 1)
    }

    fun getExtension(file: File): String? = fileExtension(file.name)

    fun freeSpace(dir: File): Long = StatFs(dir.absolutePath).availableBytes

    fun getFreeSpace(dir: File): Long = freeSpace(dir)

    fun getBlockSize(dir: File): Long = StatFs(dir.absolutePath).blockSizeLong

    /** The space a file of [length] bytes takes on a file system with [blockSize] blocks. */
    fun sizeOnDisk(length: Long, blockSize: Long): Long {
        if (blockSize <= 0) return length
        return (length + blockSize - 1) / blockSize * blockSize
    }

    fun visitFiles(dir: File, visitor: FileWalker.FileVisitor<File>) = FileWalker.walk(dir, visitor)

    fun getChildFile(root: File, relativePath: String, createParents: Boolean): File {
        val f = File(root, relativePath)
        if (createParents) f.parentFile?.mkdirs()
        return f
    }

    fun getFileInfo(ctx: Context, uri: Uri): FileInfo? {
        if (uri.scheme == "file") {
            val f = File(uri.path ?: return null)
            return if (f.exists()) FileInfo(f.name, f.length()) else null
        }
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                val name = if (nameIdx >= 0) c.getString(nameIdx) else uri.lastPathSegment
                val size = if (sizeIdx >= 0 && !c.isNull(sizeIdx)) c.getLong(sizeIdx) else -1L
                return FileInfo(name ?: "", size)
            }
        }
        return null
    }

    fun getFileName(ctx: Context, uri: Uri): String? = getFileInfo(ctx, uri)?.name

    fun isWritable(dir: File): Boolean = dir.exists() && dir.isDirectory && dir.canWrite()

    fun isReadWritable(dir: File): Boolean = dir.canRead() && isWritable(dir)

    /** Replaces the characters file systems refuse in a name. */
    fun sanitizeFileName(name: String): String = name.trim().replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")

    /** A file named [name] in the app's export folder of its cache. */
    fun getExportFile(ctx: Context, name: String): File {
        val dir = File(ctx.cacheDir, "export")
        dir.mkdirs()
        return File(dir, name)
    }

    fun getContentUri(ctx: Context, file: File): Uri {
        val authority = "${ctx.getString(StringIds2.providerAuthority)}.SharedFilesProvider"
        return FileProvider.getUriForFile(ctx, authority, file)
    }

    /** Offers [file] to other apps; [title] names it in the share. */
    fun shareFile(ctx: Context, file: File, title: String) {
        val uri = getContentUri(ctx, file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, title)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }
}
