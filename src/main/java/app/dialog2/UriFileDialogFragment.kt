/*
 * Shows a dialog describing the file behind the "furi" argument and offers at most two actions on
 * it: sharing it and opening it in another app. onCreate has to run first, because it sets the uri
 * that onCreateDialog reads. On API 29 and up, the display name and relative path come from a
 * content resolver query. Otherwise the URI path is shown. Sharing first copies the file into the
 * share cache directory off the main thread and then builds a content URI for it.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import geo.ShareHelper
import app.geo.FileUtils
import app.geo.Logger
import com.miberen.mapapp.ExportUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.StringIds
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import theme.CommonStrings

/**
 * Dialog fragment that shows information about a [Uri] file.
 *
 * Shows at most two of these buttons: confirm/positive: share file
 * neutral: open file, if handler for file exists
 * negative: dismiss dialog, only if fewer than two of the other buttons are shown
 */
class UriFileDialogFragment : DialogFragment() {

    /**
     * toString joins the two parts directly, so a relPath of "Download/" and a displayName of
     * "a.gpx" give "Download/a.gpx".
     */
    private class FileInfo(val displayName: String, private val relPath: String) {
        override fun toString(): String {
            return relPath + displayName
        }
    }

    /**
     * Holds the optional "cPath" argument. When it is set, it is the file path used for sharing in
     * place of the URI path.
     */
    private var cachePath: String? = null

    private lateinit var uri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there are no arguments at all, uri stays uninitialized and the first read in
        // onCreateDialog throws.
        arguments?.let { args ->
            uri = args.getParcelable("furi")
                ?: throw IllegalStateException("no uri argument given !!")

            cachePath = args.getString("cPath", null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context

        val builder = AlertDialog.Builder(ctx)
        val inflater = LayoutInflater.from(activity)
        val rootView = inflater.inflate(R.layout.dialog_file_info, null).also {
            // The RELATIVE_PATH column exists only from API 29, so older versions skip the query.
            val fileInfo = if (Build.VERSION.SDK_INT >= 29) {
                queryFileInfo(uri)
            } else null

            val fileName: String? = FileUtils.displayName(fileInfo?.displayName) ?: FileUtils.displayName(uri.path)
            fileName?.let { fName ->
                it.findViewById<TextView>(R.id.lbl_filename).text = getString(StringIds.el_file_to_export1, fName)
            }
            it.findViewById<TextView>(R.id.tv_info).text = fileInfo?.toString() ?: uri.path
            builder.setView(it)

            // Without a context no buttons are added, and the dialog shows only the info view.
            if (ctx != null) {
                var count = 0
                if (cachePath != null || uri.path != null) {
                    // The share path prefers cachePath. The non-null assertion holds because the
                    // condition above ensures at least one of the two paths is set.
                    val cachedPath: String = cachePath ?: uri.path!!

                    if (ExportUtils.canShareFile(ctx, cachedPath)) {
                        count++
                        builder.setPositiveButton(StringIds.btn_share_file) { _, _ ->
                            val cacheDir = ShareHelper.cacheDir(ctx)
                            // This scope is not bound to the fragment's lifecycle, so the copy and
                            // share go on after the dialog closes on the click.
                            CoroutineScope(Dispatchers.Main).launch {
                                val cacheUri = withContext(Dispatchers.IO) {
                                    val cf = File(cachedPath)
                                    // A file that already sits in the cache directory is shared as
                                    // it is. Any other file is copied there first.
                                    if (cacheDir != cf.parentFile) {
                                        try {
                                            FileUtils.copyToDir(cf, cacheDir)
                                        } catch (ioe: IOException) {
                                            Logger.report(ioe)
                                            cf // falls back to sharing the original file
                                        }
                                    } else {
                                        cf
                                    }
                                }.let { cFile ->
                                    FileUtils.getContentUri(ctx, cFile)
                                }

                                val shareTitle = ctx.getString(StringIds.btn_share_file)
                                ExportUtils.shareFile(ctx, cacheUri, shareTitle)
                            }
                        }
                    }
                }

                // Opening uses the original uri, not the share path.
                if (ExportUtils.canHandle(ctx, uri)) {
                    count++
                    builder.setNeutralButton(CommonStrings.open_file) { _, _ ->
                        ExportUtils.openFile(ctx, uri)
                    }
                }

                // The dismiss button is added only when a slot is free. With both share and open
                // present, count is 2 and no negative button appears.
                if (count < 2) {
                    builder.setNegativeButton(StringIds.btn_dismiss) { _, _ ->
                        dialog?.dismiss()
                    }
                }
            }
        }

        return builder.create()
    }

    private fun queryFileInfo(uri: Uri): FileInfo? {
        val ctx = requireContext()
        val projection = arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.RELATIVE_PATH)
        var fi: FileInfo? = null
        // A null cursor or an empty result leaves fi null, and the dialog then falls back to the
        // URI path.
        ctx.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val columnIndexDN = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val dn = cursor.getString(columnIndexDN)
                val rel = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH))
                fi = FileInfo(dn, rel)
            }
        }
        return fi
    }

    companion object

}
