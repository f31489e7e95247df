package geo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.geo.ErrorFormatter
import app.geo.FileUtils
import java.io.File

/**
 * Hands files to other apps: share, mail, and the cache folder the shared files are put in.
 */
object ShareHelper {

    /** The folder in the app's cache that holds files prepared for sharing. */
    fun cacheDir(ctx: Context): File = FileUtils.getExportFile(ctx, "x").parentFile!!

    /** A file named [name] in [cacheDir]. */
    fun getFileFor(ctx: Context, name: String): File = File(cacheDir(ctx), name)

    /**
     * Offers [file] to other apps; [mimeType] null takes the type the content provider reports.
     */
    fun share(ctx: Context, file: File, mimeType: String?, title: String) {
        val uri = FileUtils.getContentUri(ctx, file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType ?: ctx.contentResolver.getType(uri) ?: "application/octet-stream"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(ctx, Intent.createChooser(intent, title))
    }

    /**
     * Opens a mail with [subject] and [text] to [recipient] (none when blank), [file] attached
     * when given.
     */
    fun sendEmail(ctx: Context, file: File?, recipient: String, subject: String, text: String, mimeType: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType
        if (recipient.isNotBlank()) intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        if (file != null) {
            intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getContentUri(ctx, file))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        start(ctx, Intent.createChooser(intent, subject))
    }

    private fun start(ctx: Context, chooser: Intent) {
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, ErrorFormatter.format(e), Toast.LENGTH_LONG).show()
        }
    }
}
