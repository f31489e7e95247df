package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import com.google.android.material.snackbar.Snackbar
import common.AppStrings
import dialogs.ConfirmDialog
import dialogs.DialogContract
import dialogs.DialogResultListener
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.NameInputDialogFragment
import app.dialog2.UnitPickerDialog
import app.routes.CachedMapRepository
import managers.LayerManager
import app.routes.ShapesManager
import model.BoundingBox
import model.GeoPoint
import model.GeoPoint3
import model.RouteInfo
import app.waypoints.GeoObjectOverlay
import overlays.GeoPointOverlay
import overlays.TrackInfo
import overlays.ZoomRange
import projection.Projection
import transitions.Animations
import app.geo.ErrorFormatter
import util.FileUtils
import app.geo.Logger
import util.ViewUtils
import java.io.File
import java.util.ArrayList

abstract class BaseMapActivity2 : TrackingActivity(), TileMapViewCallback, MapEventHandler,
    WaypointListFragment.WaypointSelectionListener, TrackListFragment.TrackIdsListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.ConfirmListener,
    NameInputDialogFragment.NameResultListener,
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    DialogContract.DialogListener,
    UnitPickerDialog.UnitPickerListener,
    DialogResultListener, MapActivityCallback, TiledMapLayer.LoadListener {

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var viewSwitcher: ViewSwitcher? = null
    private var overlayOpacitySeekbar: WideSeekbar? = null
    private var vibrator: Vibrator? = null
    lateinit var toolbar: Toolbar
    private var legendFragment: MapLegendFragment? = null
    private var following = false
    private var lifecycleHelper: LifecycleHelper? = null
    lateinit var rootView: RelativeLayout
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomCtrls: SMZoomControls
    private var pendingAction: Runnable? = null
    private var datafieldHidden = false
    private var infoView: View? = null
    private var lastOverZoomTime = 0L
    private var alwaysShowScale = false
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var autoZoomLevel = 0
    private lateinit var layerManager: LayerManager
    private var overlayManager: OverlayManager? = null
    private var baseScale = 0f
    var gestureHandler: GestureHandler? = null
        private set
    private var selectedItemId = -1L
    private val mapCallbacks = ArrayList<Any>()
    private var firstResume = true

    protected val settings: MapAppSettings by lazy { MapAppSettings(this) }

    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT,
    }

    /**
     * Keeps the map view informed about network availability.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        /**
         * Coming back online also refreshes the map so tiles missed while offline are requested
         * again.
         */
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.refresh()
        }

        /**
         * Losing one network marks the map offline even if another network may still be up.
         */
        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    /**
     * Returns true when the intent was consumed. Work that needs the map is queued through
     * runWhenReady instead of running at once.
     */
    private fun handleIntent(intent: Intent): Boolean {
        val extras: Bundle? = intent.extras
        // "as_action" is checked before "map_start_location", so a start location in the same
        // extras is ignored. An unknown "as_action" value falls through to the ACTION_VIEW branch
        // below.
        if (extras != null && extras.containsKey("as_action")) {
            when (extras.getString("as_action")) {
                "start_locate_me" -> {
                    runWhenReady(Runnable { locateMe(this) })
                    return true
                }

                "start_trackrecord" -> {
                    runWhenReady(Runnable { startTrackRecord(this) })
                    return true
                }
            }
        } else if (extras != null && extras.containsKey("map_start_location")) {
            val center: GeoPoint? = extras.getParcelable("map_start_location")
            center?.let {
                runWhenReady(centerRunnable(it))
            }

            // Reports the intent as handled even when the start location parcel is missing.
            return true
        }

        // from here on we only care about intent with ACTION_VIEW
        if (intent.action != Intent.ACTION_VIEW) return false

        // Without extras "what" is null, no branch matches, and the intent counts as unhandled.
        val what = extras?.getString("com.miberen.view.what")
        Logger.debug("parseIntent: what $what")
        when (what) {
            "com.miberen.view.vector_fts" -> {
                val shapeId: Long = intent.getLongExtra("shapeId", -1)
                runWhenReady(Runnable { showVectorFeature(this, shapeId) })
                return true
            }

            "com.miberen.cached_layer" -> {
                val blkDlId: Long = intent.getLongExtra("blkDlId", -1)
                runWhenReady(Runnable { showCachedLayer(this, blkDlId) })
                return true
            }

            "com.miberen.view.tracks", "com.miberen.view.track" -> {
                val trackIds = intent.getLongArrayExtra("trackIds")
                if (trackIds?.isNotEmpty() == true) {
                    val centerMap = intent.getBooleanExtra("centerMapOnTrack", true)
                    runWhenReady(Runnable { showTracks(this, trackIds, centerMap) })
                    return true
                }
            }

            "com.miberen.view.track_segment" -> {
                val trackId = intent.getLongExtra("trackId", -1)
                val segmentIdx = intent.getIntExtra("track.segment", -1)
                // Both ids must be set to show anything, but the intent counts as handled either
                // way.
                if (trackId != -1L && segmentIdx != -1) {
                    val centerMap = intent.getBooleanExtra("centerMapOnTrack", true)
                    runWhenReady(Runnable { showTrackSegment(this, trackId, segmentIdx, centerMap) })
                }
                return true
            }

            "com.miberen.view.searchresults" -> {
                val searchResults = intent.getParcelableArrayListExtra<GeoPoint>("searchResults")
                if (searchResults?.isNotEmpty() == true) {
                    runWhenReady(createSearchResultsRunnable(searchResults))
                }
                return true
            }

            "com.miberen.view.wpoints_ids" -> {
                // A missing or empty "wps_ids" returns false here, while "measure_wps" below
                // returns true in the same case.
                val wpIds = when {
                    intent.hasExtra("wps_ids") -> {
                        intent.getLongArrayExtra("wps_ids")
                    }

                    else -> return false
                }
                if (wpIds?.isNotEmpty() == true) {
                    runWhenReady(createWaypointIdsRunnable(wpIds))
                } else {
                    return false
                }
                return true
            }

            "com.miberen.view.wpoints" -> {
                val waypoints = WaypointIntentHelper.getWaypoints(intent)
                if (waypoints != null && waypoints.isNotEmpty()) {
                    runWhenReady(createWaypointsRunnable(waypoints))
                }
                return true
            }

            "com.miberen.view.route" -> {
                val routeIds = intent.extras!!.getLongArray("routeIds")
                if (routeIds?.isNotEmpty() == true) {
                    runWhenReady(Runnable { showRoute(this, routeIds) })
                } else {
                    return false
                }

                return true
            }

            "com.miberen.edit.route" -> {
                val routeIds = intent.extras!!.getLongArray("routeIds")
                if (routeIds?.isNotEmpty() == true) {
                    runWhenReady(Runnable { editRoute(this, routeIds) })
                } else {
                    return false
                }

                return true
            }

            "measurement" -> {
                // Without a stored id nothing is shown, but the intent still counts as handled.
                val measureId = extras!!.getLong("measure_info_id", -1)
                if (measureId != -1L) {
                    runWhenReady(Runnable { showMeasurement(this, measureId) })
                }
                return true
            }

            "com.miberen.view.bbox" -> {
                if (extras!!.containsKey("bbox")) {
                    // The whole extras bundle is captured and read only when the map is ready.
                    runWhenReady(Runnable { zoomToBboxFromExtras(extras, this) })
                }
                return true
            }

            "measure_wps" -> {
                if (intent.hasExtra("wps_ids")) {
                    val wpIds = intent.getLongArrayExtra("wps_ids")
                    if (wpIds != null) {
                        runWhenReady(Runnable { applyWaypointIds(this, wpIds) })
                    }
                }

                return true
            }

            "calc_route" -> {
                val routeParts = extras!!.getParcelableArrayList<GeoPoint>("agPoints")
                // Nothing runs unless at least two points are given.
                if (routeParts != null && routeParts.size >= 2) {
                    runWhenReady(Runnable { applyBBoxPair(this, routeParts) })
                }

                return true
            }

            "view_new_msgs" -> {
                MessageNotifier.getInstance(this).showNewMessages()
                return true
            }

            "bd_am" -> {
                runWhenReady(Runnable { restoreTrimBBox(this, intent) })
                return true
            }
        }
        return false
    }

    private fun attachView(activity: BaseMapActivity2, v: View) {
        ViewUtils.attach(activity, v)
    }

    /**
     * Starts locating the user's position.
     */
    private fun locateMe(activity: BaseMapActivity2) {
        TrackingActions.startLocateMe(activity, activity.getTrackingService())
    }

    /**
     * Adds the zoom fragment unless the gesture handler hides the zoom slider.
     */
    private fun addZoomFragment(): Boolean {
        val handler = gestureHandler
        // Without a gesture handler no zoom fragment is added and false is returned.
        if (handler != null && !handler.hidesZoomSlider()) {
            val fm: FragmentManager = supportFragmentManager
            // The tag lookup keeps repeated calls from stacking a second zoom fragment; true is
            // returned even when it already exists.
            if (fm.findFragmentByTag("zscl") == null) {
                fm.beginTransaction().add(rootView.id, ZoomFragment(), "zscl").commit()
            }
            return true
        }
        return false
    }

    /**
     * Start recording the track.
     */
    private fun startTrackRecord(activity: BaseMapActivity2) {
        TrackingActions.startTrackRecord(activity, activity.getTrackingService())
    }

    /**
     * Show the requested tracks.
     */
    private fun showTracks(activity: BaseMapActivity2, trackIds: LongArray, centerMap: Boolean) {
        activity.displayTracks(trackIds, centerMap)
    }

    private fun showTrackSegment(
        activity: BaseMapActivity2,
        trackId: Long,
        segmentIdx: Int,
        centerMap: Boolean
    ) {
        activity.displayTrackSegment(trackId, segmentIdx, centerMap)
    }

    private fun showRoute(activity: BaseMapActivity2, routeIds: LongArray) {
        activity.displayRoutes(routeIds)
    }

    private fun editRoute(activity: BaseMapActivity2, routeIds: LongArray) {
        (activity.overlayManager)?.activateOverlay(10)
        // Only the first id is edited; line 221 guarantees the array is not empty.
        activity.gestureHandler?.editRoute(routeIds[0])
    }

    /**
     * Zoom to a bounding box.
     *
     * @param extras Bundle instance containing the parceled bounding box to zoom to and optionally the zoom level.
     * @param activity activity instance the zoom operation is done on.
     */
    private fun zoomToBboxFromExtras(extras: Bundle, activity: BaseMapActivity2) {
        val bbox: BoundingBox? = extras.getParcelable("bbox")
        if (bbox != null) {
            // With an explicit zoom the map centers on the box and uses that level instead of
            // fitting the box.
            if (extras.containsKey("zoom")) {
                activity.mapView.also { mapView ->
                    mapView.setMapCenter(bbox.getCenter())
                    mapView.zoomTo(extras.getInt("zoom"))
                    mapView.refresh()
                }
            } else {
                activity.zoomToBbox(bbox)
            }
        }
    }

    private fun showVectorFeature(
        activity: BaseMapActivity2,
        shapeId: Long,
    ) {
        try {
            ShapesManager.getInstance(activity)
                .getShape(activity, shapeId)?.also { shape ->
                    (activity.overlayManager)?.getOverlay(27)?.let {
                        (it as GeoObjectOverlay).setShape(shape)
                    }

                    activity.zoomToBbox(shape.getBBox())
                    activity.mapView.refresh()
                }
        } catch (se: Exception) {
            Logger.report(se)
            Toast.makeText(activity, ErrorFormatter.message(se), Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun showCachedLayer(activity: BaseMapActivity2, blkDlId: Long) {
        try {
            val blkDlInfo = CachedMapRepository.getInstance(activity).getCachedMap(blkDlId)
            if (blkDlInfo != null) {
                val layerId = blkDlInfo.getLayerId()
                // The tile cache is replaced only when the cached map uses a different layer than
                // the one shown.
                if (layerId != activity.mapView.tiledMapLayer?.getLayerId()) {
                    activity.layerManager.getTiledMapLayer(activity, layerId)?.let {
                        activity.setTileCache(it)
                    }
                }
                // Nothing is marked or centered when the cached map has no bounding box.
                blkDlInfo.getBBox()?.also { bbox ->
                    (activity.overlayManager)?.getOverlay(14)?.let { ov ->
                        (ov as GeoPointOverlay).also {
                            it.setZoomRange(ZoomRange(blkDlInfo.getMinZoom(), blkDlInfo.getMaxZoom()))
                            it.setBBox(bbox)
                            // E.g. "Alps\nZoom levels: 5  - 12"; the two spaces before the dash
                            // are kept in the label.
                            it.setLabel("${blkDlInfo.getName()}\n${activity.getString(StringIds2.zoom_levels)}: ${blkDlInfo.getMinZoom()}  - ${blkDlInfo.getMaxZoom()}")
                        }
                    }

                    activity.mapView.also { mapView ->
                        mapView.setMapCenter(bbox.getCenter())
                        // Opens at the lowest cached zoom so the whole cached area is visible
                        // first.
                        mapView.zoomTo(blkDlInfo.getMinZoom())
                        mapView.refresh()
                    }
                }
            }
        } catch (se: Exception) {
            Logger.report(se)
            Toast.makeText(activity, ErrorFormatter.message(se), Toast.LENGTH_LONG).show()
        }
    }

    private fun showMeasurement(activity: BaseMapActivity2, measureId: Long) {
        val handler = activity.gestureHandler?.getMeasureHandler()

        // With no measurement running a new one is started for this id; otherwise the id is loaded
        // into the running one.
        if (handler == null) {
            activity.gestureHandler?.startMeasurement(measureId)
        } else {
            handler.loadMeasurement(measureId)
        }
    }

    private fun refreshViews() {
        syncTrackingState()
        updateViews()
    }

    private fun getPrintFile(): File {
        return FileUtils.getExportFile(this, "print.png")
    }

    override fun onOverzoomChanged(newOverzoom: Float) {
        onZoomLevelChanged(mapView.zoomLevel)
        val zoomLevel = mapView.overZoomStep
        updateZoomLabels(mapView.baseScale, zoomLevel)

        val now = System.currentTimeMillis()
        // The hint shows only when the over-zoom step is above the step that last showed it and
        // more than 15 s have passed. E.g. step 2 shows it; step 3 ten seconds later stays silent;
        // step 3 twenty seconds later shows it. Zooming back down never lowers autoZoomLevel.
        if (alwaysShowScale && zoomLevel > autoZoomLevel && now - lastOverZoomTime > 15000) {
            cancelPendingRequest()
            Snackbar.make(rootView, StringIds2.overzoom_message, Snackbar.LENGTH_LONG)
                .setAction(StringIds2.overzoom_action) { showOverzoomHint(this, it) }
                .show()

            lastOverZoomTime = now
            autoZoomLevel = zoomLevel
        }
    }

    override fun showNotImplemented(mode: Long) {
        onMultiChoiceResult(mode)
    }

    /**
     * Starts the trip master activity.
     */
    fun openTripMaster() {
        val intent = Intent(this, TripMasterActivity::class.java)
        // The ad setting is passed on so the started screen follows the same setting.
        intent.putExtra("show_ads", settings.shouldShowAds())
        startActivity(intent)
        overridePendingTransition(Animations.enter, Animations.exit)
    }

    /**
     * Called when the projection of the map view changed.
     *
     * @param newProjection The new projection used by the map view.
     */
    override fun onProjectionChanged(newProjection: Projection) {
        overlayManager?.apply {
            // The track info is reset only while overlay 11 is active.
            if (isOverlayActive(11)) {
                val ti = getOverlay(11) as TrackInfo?
                ti?.reset()
            }
        }

        // The tile layer is updated before the snackbar reports the projection change.
        updateTileLayer(false, null)
        cancelPendingRequest()

        Snackbar.make(rootView, StringIds2.projection_changed, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Opens the waypoint list.
     */
    fun openWaypointList() {
        val intent = Intent(this, WaypointListActivity::class.java)
        intent.putExtra("show_ads", settings.shouldShowAds())
        startActivity(intent)
    }

    /**
     * Open the search results list.
     *
     * @param title The title for the search results.
     * @param location The location passed on to the result list.
     * @param results The search results
     */
    open fun openSearchResults(title: String, location: Location?, results: List<*>) {
        val intent = Intent(this, SearchResultFragmentActivity2::class.java)
        intent.putExtra("title", title)
        if (location != null) {
            intent.putExtra("loc.prc", location)
        }
        startActivity(intent)
    }

    fun performActionIfAllowed() {
        if (isActionAllowed()) {
            performAction()
        }
    }

    override fun onActivityResultPrint(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 323) {
            val uri: Uri = FileUtils.getContentUri(this, getPrintFile())
            // A cancelled share offers the print file for viewing; any other result shares it with
            // the map center as text.
            if (resultCode == RESULT_CANCELED) {
                val intent = Intent(Intent.ACTION_VIEW)
                // The receiving app needs this grant to read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.type = "image/png"
                intent.data = uri
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                startActivity(
                    Intent.createChooser(
                        intent,
                        getString(StringIds2.view_image)
                    )
                )
            } else {
                val coordFormat = CoordFormatFactory.getCoordFormat(this, preferences)

                val center = mapView.getMapCenter()
                // E.g. "<app title>, <center formatted in the user's coordinate format>".
                val loc = "${getString(AppStrings.title)}, ${
                    coordFormat.format(
                        center.getLatitude(),
                        center.getLongitude()
                    )
                }"
                ExportUtils.shareFile(
                    this,
                    uri,
                    getString(StringIds2.share_subject),
                    loc,
                    null,
                    "image/png"
                )
            }
        }
    }

    /**
     * Returns null when no lifecycle helper is set.
     */
    fun unbindLocator(): Unit? {
        return lifecycleHelper?.unbind(this)
    }

    override fun onLayerLoaded(tcInfo: TiledMapLayer, message: String?) {
        // Layers are compared by identity. The base layer gets a full reload, the tiled overlay
        // only a refresh, and any other layer is ignored.
        if (tcInfo === mapView.tiledMapLayer) {
            mapView.reload()
        } else {
            val tiledOverlay = mapView.tiledOverlay
            if (tiledOverlay != null && tiledOverlay === tcInfo) {
                mapView.refresh()
            }
        }
    }

    protected open fun onMapSizeChanged(w: Int, h: Int) {
        try {
            onTrackingStateChanged(w, h)
        } catch (iae: Exception) {
            Logger.report(iae)
        }
    }

    fun hideDatafields() {
        // Restores the datafields only when they were flagged hidden and the container is not
        // already visible, then clears the flag.
        if (!datafieldHidden) {
            return
        }

        if (datafieldContainer?.visibility == View.VISIBLE) {
            return
        }

        setDatafieldsVisible(true)

        datafieldContainer?.update()

        datafieldHidden = false
    }

    override fun onNameResult(requestCode: Int, name: String, extra: LongArray?, bundle: Bundle?) {
        // Nothing is stored unless the bundle carries a route id.
        if (bundle == null || !bundle.containsKey("routeInfoId")) return

        val routeInfoId = bundle.getLong("routeInfoId")
        var routeInfo = routeHelper.getRouteInfo(routeInfoId)
        // An existing route keeps its stored name; the entered name is used only when a new
        // RouteInfo is built for an unknown id.
        routeInfo = routeInfo ?: RouteInfo(routeInfoId, name)
        if (bundle.containsKey("desc")) {
            routeInfo.setDescription(bundle.getString("desc"))
        }

        if (bundle.containsKey("parentFolderId")) {
            // An extra stored under another type reads as -1.
            routeInfo.setParentId(bundle.getLong("parentFolderId", -1))
        }

        // Any other request code returns before the soft keyboard is hidden.
        when (requestCode) {
            2312 -> {
                insertRouteFlow(routeInfo, false)
            }
            2311 -> {
                insertRouteFlow(routeInfo, true)
            }
            else -> return
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    fun setBaseScale(scale: Float) {
        baseScale = scale
    }

    companion object {
        fun setInstance(state: LayerState) {
            storeInstance(state)
        }
    }
}
