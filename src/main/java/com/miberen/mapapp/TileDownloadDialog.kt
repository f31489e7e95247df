/*
 * Shows a dialog for bulk-downloading map tiles along a track or route: the user picks a layer
 * from a spinner and a stop zoom on a seek bar. onCreateDialog reads the fragment arguments and
 * stored map preferences, builds the view, and starts a background task that builds a
 * GridLineTracer over the tile list. When that task ends, estimateTileCount shows the tile count
 * and disk size and enables the OK button, which onStart disabled. The positive button hands a
 * DownloadJob to the DownloadController that onResume creates and onPause releases.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.os.StatFs
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.miberen.mapapp.lrt.DownloadController
import kotlin.math.min
import app.routes.CacheDownloader as LayerManager
import theme.CommonStrings
import app.geo.UnitConverter

class TileDownloadDialog : DialogFragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Download type taken from the arguments, -1 when absent; passed unchanged to
     * DownloadJob.listTiles and to the DownloadJob.
     */
    private var type = 0
    private var trackOrRouteId = 0L
    private var downloadController: DownloadController? = null

    private var minZoom = 0
    private var stopZoom = 0
    private var mapScale = 0f
    private lateinit var tvZoomStop: TextView
    private lateinit var sbStop: SeekBar
    private var tileCount: Long = 0
    private lateinit var tvInfo: TextView

    /**
     * Block size of the storage root's file system, used to round each tile's estimated size up to
     * whole blocks.
     */
    private var blockSize: Int = 0
    private var tiledLayer: TiledMapLayer? = null
    private lateinit var spinner: Spinner
    /**
     * Built once on a background thread; estimateTileCount dereferences it, so it runs only after
     * that build has finished.
     */
    private var tileCounter: GridLineTracer? = null

    private var okButton: Button? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.apply {
            type = getInt("type", -1)
            trackOrRouteId = getLong("trackOrRouteId")
        }

        val ctx = requireContext().applicationContext
        val root = AppStorageHelper.getStorageRoot(ctx)
        blockSize = StatFs(root.absolutePath).blockSize

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
        val curMapLayerId = prefs.getLong("map.layer.id", -1L)
        val mapZoom = prefs.getInt("map.zoom", -1)
        mapScale = prefs.getFloat("map.scale", 1f)

        val layerManager = LayerManager.getInstance(ctx)
        val curLayerInfo = layerManager.getLayerInfo(curMapLayerId)
        val tml = layerManager.getTiledLayer(ctx, curMapLayerId)
        tiledLayer = tml
        // Throws a NullPointerException when no tiled layer exists for the stored layer id.
        minZoom = tml!!.minZoomLevel
        // Stop zoom starts at the current map zoom but never above one level below the layer's max
        // zoom, and never below the layer's min zoom (used when no map zoom is stored).
        stopZoom = min(curLayerInfo!!.maxZoom - 1, mapZoom).coerceAtLeast(minZoom)

        // Only layers that are not overlays, not hidden and allow bulk download are offered in the
        // spinner.
        val layers = layerManager.queryLayers("overlay=? AND hidden!=? AND bulkdownload=?", arrayOf("0", "1", "1"))

        val act = requireActivity()
        val builder = AlertDialog.Builder(act)
        builder.setTitle(UR.strings.tile_download)
        val view = act.layoutInflater.inflate(UR.layout.tiledownloaddiag, null)

        sbStop = view.findViewById(UR.id.sb_number_levels)
        sbStop.setOnSeekBarChangeListener(this)

        tvZoomStop = view.findViewById(UR.id.tv_stopZoomLevel)
        tvInfo = view.findViewById(UR.id.tv_count)
        spinner = view.findViewById(UR.id.sp_layers)
        val layerAdapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, layers)
        spinner.adapter = layerAdapter
        spinner.setSelection(layerAdapter.getPosition(curLayerInfo))

        sbStop.max = curLayerInfo.maxZoom - 1
        // With maxZoom 18 and stored zoom 20 the bar starts at 17; with no stored zoom (-1) and
        // minZoom 3 it starts at 3.
        sbStop.progress = stopZoom
        tvZoomStop.text = "$minZoom - $stopZoom"

        builder.setView(view)
        builder.setPositiveButton(UR.strings.download) { _, _ ->
            val li = spinner.selectedItem as LayerManager.LayerInfo
            // The zoom range and scale come from the fields as last set by onCreateDialog or
            // onStopTrackingTouch, not from the selected layer.
            val job = DownloadJob(activity!!, type, li.layerId, minZoom, stopZoom, mapScale, trackOrRouteId)
            // Relies on onResume having already created the controller.
            downloadController!!.startTask(activity!!, fragmentManager!!, job, false)
        }
        builder.setNegativeButton(android.R.string.cancel, null)

        // Building the tracer runs off the main thread; onPostExecute runs on the main thread and
        // starts the estimate that re-enables the controls.
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void?): Boolean {
                val tileList = DownloadJob.listTiles(activity!!, type, trackOrRouteId)
                val tileSize = tiledLayer!!.tileSize
                tileCounter = GridLineTracer(tileList, tileSize, mapScale)
                tileCount = tileCounter!!.count(minZoom, stopZoom)
                return true
            }

            override fun onPostExecute(result: Boolean) {
                estimateTileCount(minZoom, stopZoom)
            }

        }.execute()

        return builder.create()
    }

    override fun onPause() {
        super.onPause()
        downloadController?.release()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

    override fun onResume() {
        super.onResume()
        downloadController = DownloadController(activity!!)
    }

    override fun onStart() {
        super.onStart()
        // OK stays disabled until the first size estimate completes.
        okButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE) as Button
        okButton?.isEnabled = false
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * The count is recomputed only when the thumb is released, not on every progress change.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val p = seekBar.progress
        if (seekBar === sbStop) {
            // With minZoom 3, releasing at progress 10 sets stopZoom to 11 and recounts; releasing
            // at 3 or below moves the bar back to stopZoom - 1.
            if (p > minZoom) {
                stopZoom = p + 1
                tvZoomStop.text = stopZoom.toString()
                estimateTileCount(minZoom, stopZoom)
            } else {
                seekBar.progress = stopZoom - 1
            }
        }
    }

    private fun estimateTileCount(startZoom: Int, endZoom: Int) {
        object : AsyncTask<Void, Void, String>() {

            /**
             * Locks the bar and OK while counting, so neither the stop zoom nor the download can
             * change mid-count.
             */
            override fun onPreExecute() {
                tvInfo.setText(CommonStrings.calculating)
                sbStop.isEnabled = false
                okButton?.isEnabled = false
            }

            override fun doInBackground(vararg params: Void?): String {
                // Counts tiles from the layer's own minimum zoom through endZoom.
                val tc = tileCounter!!.count(tiledLayer!!.minZoomLevel, endZoom)
                var ts = tc.toString()
                // size estimate: each tile occupies whole file system blocks
                val bytesMin = (tiledLayer!!.maxImageBytes / blockSize + 1) * tc * blockSize
                ts += " tiles (~${UnitConverter.formatByteCount(context!!, bytesMin)})"
                return ts
            }

            override fun onPostExecute(result: String) {
                tvInfo.text = result
                sbStop.isEnabled = true
                okButton?.isEnabled = true
            }

        }.execute()
    }

    companion object
}
