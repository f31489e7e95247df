/*
 * Previews a stored block download, identified by the "_id" argument, inside an embedded map
 * preview fragment. The preview is centred on the block's bounding box, at a zoom that fits the
 * smallest screen side. It then draws the area, track or route that matches the block type, and
 * fills a details text and a zoom-range text. As the map's listener, it shows a warning whenever
 * the zoom leaves the block's min..max range. If no tile layer is found, an error panel appears
 * and its button starts a download through a DownloadController, which is created in onResume and
 * released in onPause.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.geo.GeoUtils
import app.geo.ViewAnimator2
import app.routes.CachedMapRepository
import app.routes.RouteStore
import app.routes.TrackDatabase
import com.miberen.mapapp.lrt.DownloadController
import kotlin.math.min
import tasks.TrackPointBuilder

class BlockDownloadPreviewFragment : Fragment(),
    TileMapPreviewFragment.MapListener, DownloadController.DownloadListener {

    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    private lateinit var tvWarning: TextView
    private lateinit var errorContainer: View
    private lateinit var tvError: TextView
    private lateinit var btResolveError: Button

    /**
     * Set only when the lookup for "_id" succeeds; while it is null, zoom warnings and the resolve
     * button do nothing.
     */
    private var blkDlInfo: CachedMapRepository.BlockDownloadInfo? = null

    /**
     * Replaced with a new instance on every resume, so a download can only start after the first
     * onResume.
     */
    private var downloadController: DownloadController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_details_block_dl, container, false)
        mapPreviewFrag = childFragmentManager.findFragmentById(R.id.fragment_preview_map) as TileMapPreviewFragment
        mapPreviewFrag.setShowZoomControls(false)

        val ctx = requireContext()

        // determine the smallest screen side, we need this to calculate the zoom level
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The same smallest side is passed as both width and height, so the box fits in either
        // orientation (e.g. 1080x1920 gives 1080).
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val smallestSide = min(size.x, size.y)

        val tvDetails = v.findViewById<TextView>(R.id.tv_details)
        val tvZoomlevels = v.findViewById<TextView>(R.id.tv_zoomlevels)
        tvWarning = v.findViewById(R.id.tv_warning)

        errorContainer = v.findViewById(R.id.container_error)
        tvError = v.findViewById(R.id.tv_error)
        btResolveError = v.findViewById<Button>(R.id.bt_resolve_error).apply {
            setOnClickListener(::onResolveErrorClick)
        }

        arguments?.let { args ->
            if (args.containsKey("_id")) {
                val cachedMaps = CachedMapRepository.getInstance(ctx)
                // Without download info for the id, no view is returned at all.
                val blkInfo = cachedMaps.getBlockDownloadInfo(args.getLong("_id")) ?: return null
                blkDlInfo = blkInfo

                val tileLayer = cachedMaps.getTiledMapLayer(ctx, blkInfo)
                // A missing tile layer skips the whole preview setup and goes to the error branch
                // below.
                if (tileLayer != null) {
                    val bbox = blkInfo.bbox()!!

                    val center = bbox.getCenter()
                    // The fitted zoom is bounded by the block's base and max zoom levels and
                    // depends on the layer's tile size.
                    val initZoomLevel = GeoUtils.CoordinateFormatter.zoomLevelToFit(blkInfo.bbox()!!,
                            smallestSide, smallestSide, blkInfo.baseZoomLevel(), blkInfo.maxZoomLevel(), tileLayer.tileSize)

                    // configure the map preview the way that we like it
                    val mapPreviewConfig = TileMapPreviewFragment.MapPreviewConfig(tileLayer, center.latitude, center.longitude,
                            initZoomLevel, centerMarker = true, showOverlays = true, setCenterLocation = true)
                    mapPreviewConfig.setShowScaleBar(false)

                    // apply the configuration
                    mapPreviewFrag.initMap(ctx, mapPreviewConfig)

                    val details = StringBuilder()
                    details.append(blkInfo.label() ?: "")

                    val blockType = blkInfo.type()
                    // Only these three types draw something on the map; any other type shows just
                    // the label.
                    if (blockType == "bbox") {
                        // show the selected area on the map
                        mapPreviewFrag.showBBox(blkInfo.bbox()!!)
                    } else if (blockType == "track_min") {
                        // load the track
                        val track = TrackDatabase.getInstance(ctx).getTrack(blkInfo.refId())
                        // show the track
                        mapPreviewFrag.showTrack(track!!, false)

                        // apply runs on the StringBuilder, so this appends a space and the track's
                        // info name after the "track" label, or nothing if the name is null.
                        details.append("\n").append(getString(R.string.track)).apply {
                            track.info.let { wp ->
                                append(" ")
                                append(wp.name ?: "")
                            }
                        }

                    } else if (blockType == "route_min") {
                        // The route is drawn by its id, and its name is then looked up separately
                        // for the details text.
                        mapPreviewFrag.showRoute(blkInfo.refId(), true)

                        val route = RouteStore.getInstance(ctx).getRoute(blkInfo.refId())
                        details.append("\n").append(getString(R.string.route)).
                            append(" ").append(route!!.name)
                    }

                    tvDetails.text = details.toString()
                    // Shows the inclusive zoom range, e.g. "... 8 - 14" for min 8 and max 14,
                    // which onZoomLevelChanged uses as its bounds.
                    tvZoomlevels.text = "${getString(R.string.zoomlevels)} ${blkInfo.minZoomLevel()} - ${blkInfo.maxZoomLevel()}"

                    val activity = this.activity as AppCompatActivity
                    activity.supportActionBar?.apply {
                        subtitle = tileLayer.getLabel(ctx)
                    }

                    // Returning here skips the fallback map setup at the end, which only runs on
                    // the error path or when there is no "_id" argument.
                    return v
                } else {
                    // On the error path, the button label becomes "resolve" and the code falls
                    // through to the default map setup below.
                    btResolveError.setText(R.string.resolve)
                    showError("${getString(R.string.err_tilesource_not_found)}\n" +
                            getString(R.string.select_tilesource))
                }
            }
        }

        // Gives the preview a default configuration when no block preview was set up; nothing is
        // initialised if createMapConfig returns null.
        mapPreviewFrag.createMapConfig(requireActivity())?.let { mapPreviewFrag.initMap(requireActivity(), it) }

        return v
    }

    override fun onPause() {
        super.onPause()
        downloadController?.release()
    }

    override fun onResume() {
        super.onResume()
        downloadController = DownloadController(requireActivity(), null, this)
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
        blkDlInfo?.let {
            val ctx = requireContext()
            val maxZoomLevel = it.maxZoomLevel()
            val minZoomLevel = it.minZoomLevel()
            // Both bounds are inclusive: with min 8 and max 14, zoom 15 or 7 shows the warning,
            // and zoom 12 fades it out.
            if (newZoomLevel > maxZoomLevel || newZoomLevel < minZoomLevel) {
                tvWarning.text = getString(R.string.err_zoom_level_out_of_bounds) + " !"
                ViewAnimator2.showWithFade(ctx, tvWarning)
            } else {
                ViewAnimator2.fadeOut(ctx, tvWarning)
            }
        }
    }

    override fun onMapReady() {
        // intentionally left empty
    }

    /**
     * Copied to a local so the null check smart-casts; the clicked view is not used.
     */
    private fun onResolveErrorClick(@Suppress("UNUSED_PARAMETER") v: View) {
        val blkDlInfo = blkDlInfo
        if (blkDlInfo != null) {
            startBlockDownload(blkDlInfo)
        }
    }

    private fun showError(strVal: String) {
        tvError.text = strVal
        errorContainer.visibility = View.VISIBLE
    }

    /**
     * Wraps the block info in a TrackPointBuilder and hands it to the controller; nothing starts
     * while the controller is null.
     */
    private fun startBlockDownload(blkDlInfo: CachedMapRepository.BlockDownloadInfo) {
        val activity = requireActivity()
        val b = TrackPointBuilder(activity, blkDlInfo, null)
        downloadController?.startTask(activity, parentFragmentManager, b, true)
    }

    companion object
}
