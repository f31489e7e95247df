/*
 * Renders a circular icon for a tile cache layer at a given position and zoom, shows it, and lets
 * the user save it as a PNG or share all saved layer icons as a zip. onCreate reads the arguments
 * and decides whether a layer is fully described, and onCreateView renders the bitmap only in that
 * case. Save writes the bitmap to a thumbnail file named with the tile cache id. Share runs an
 * AsyncTask that zips every "layer_icon_" file in the thumbs directory plus a layer list, then
 * hands the zip to the share helper on the main thread.
 */
package app.dialog2

import android.graphics.Bitmap
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import app.geo.PhotoHelper
import geo.ShareHelper
import app.geo.writeZipEntry
import app.routes.CacheDownloader
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayerIconRenderer
import com.miberen.mapapp.LayoutRes
import sensors.GeoPoint
import theme.CommonStrings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LayerIconDialogFragment : DialogFragment() {

    /**
     * True only when a position, a zoom other than -1 and a cache id other than -1 came in the
     * arguments.
     */
    private var hasLayer = false
    private var layerPosition: GeoPoint? = null
    private var zoom = 0
    private var iconBitmap: Bitmap? = null
    private var tileCacheId = -1L

    /**
     * If no bitmap was rendered, this does nothing and the dialog stays open. PNG is lossless, so
     * the quality value of 100 has no effect.
     */
    private fun onSaveIconClicked(context: Context, v: View) {
        iconBitmap?.let {
            val iconFile = PhotoHelper.thumbFileNamed(context, "layer_icon_", "$tileCacheId")
            FileOutputStream(iconFile).use { fos ->
                it.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            Toast.makeText(context, iconFile.absolutePath, Toast.LENGTH_LONG).show()

            dialog?.dismiss()
        }
    }

    private fun onShareIconsClicked(context: Context, v: View) {
        LayerIconZipTask(context).execute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {

            layerPosition = bundle.getParcelable("cp")
            zoom = bundle.getInt("zoom")
            tileCacheId = bundle.getLong("tc_id")

            // getInt returns 0 for a missing "zoom", so the -1 check only rejects an explicit -1.
            hasLayer = layerPosition != null && zoom != -1 && tileCacheId != -1L
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ll = inflater.inflate(LayoutRes.d_with_icon_layouts, container, false)

        val iv = ll.findViewById<ImageView>(IdRes.iv_icon)
        val ctx = requireContext()

        if (hasLayer) {
            val ts = CacheDownloader.getInstance(ctx)
            val tileCache = ts.getLayer(ctx, tileCacheId)

            // The icon is 168 by 168 pixels; the bitmap is kept in iconBitmap for the save button.
            val renderer = LayerIconRenderer(ctx, 168, 168)
            renderer.setShape(LayerIconRenderer.Shape.Circular)
            iconBitmap = renderer.createIcon(tileCache!!, layerPosition!!, zoom)
            iv.setImageBitmap(iconBitmap)
        }

        ll.findViewById<Button>(IdRes.bt_save).setOnClickListener {
            onSaveIconClicked(ctx, it)
        }

        ll.findViewById<Button>(IdRes.bt_share).setOnClickListener {
            onShareIconsClicked(ctx, it)
        }

        return ll
    }

    private class LayerIconZipTask(private val ctx: Context) : AsyncTask<Void, Void, File?>() {

        /**
         * Holds the exception from doInBackground so onPostExecute can show its message.
         */
        private var error: Exception? = null

        private fun writeIconFiles(zos: ZipOutputStream) {
            // This local shadows the field, so a failed copy is only logged and the zip is still
            // returned and shared.
            var error: Exception? = null
            try {
                val thumbsDir = PhotoHelper.getThumbsDir(ctx)
                // Only files with the prefix used by the save button are included.
                val files = thumbsDir.listFiles { _, filename -> filename.startsWith("layer_icon_") }

                for (f in files!!) {
                    try {
                        FileInputStream(f).use { fis ->
                            zos.putNextEntry(ZipEntry(f.name))
                            fis.copyTo(zos)
                            zos.closeEntry()
                        }
                    } catch (e: Exception) {
                        error = e
                        // Stops at the first file that fails; entries already written stay in the
                        // zip.
                        break
                    }
                }
            } catch (e: Exception) {
                Logger.report(e)
            }

            error?.let {
                Logger.report(it)
            }
        }

        override fun doInBackground(vararg params: Void?): File? {
            val result = File(ShareHelper.cacheDir(ctx), "layericons.zip")
            var zos: ZipOutputStream? = null
            try {
                zos = ZipOutputStream(FileOutputStream(result))
                // Level 0 stores entries without compression, since the icons are already PNG.
                zos.setLevel(0)
                writeIconFiles(zos)

                // write a layers.txt file with one tab separated line per tile cache
                val ts = CacheDownloader.getInstance(ctx)
                // Each tile cache becomes one "id<TAB>label" line in layers.txt.
                val cacheList = ts.queryLayers(null, null)
                val sb = StringBuilder()
                for (tc in cacheList) {
                    sb.append("${tc.id}\t${tc.label}\n")
                }
                zos.writeZipEntry("layers.txt", sb.toString())

                // The finally block closes the stream, finishing the zip, before the file is
                // handed back.
                return result
            } catch (e: Exception) {
                error = e
                Logger.report(e)
            } finally {
                try {
                    zos?.close()
                } catch (e: IOException) {
                    Logger.report(e)
                }
            }

            return null
        }

        override fun onPostExecute(result: File?) {
            if (result != null) {
                ShareHelper.share(ctx, result, null, "Layer Icons")
            } else {
                // Falls back to a generic error string when no exception was recorded or it has no
                // message.
                val msg = error?.message ?: ctx.getString(CommonStrings.error_occurred)
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
