package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import dialogs.ConfirmDialog
import dialogs.DialogResultHandler
import app.dialog2.EnterMultiTextDialogFragment
import dialogs.MultiChoiceDialogFragment
import app.dialog2.NameInputDialogFragment
import dialogs.UnitPickerDialogFragment
import dialogs.WaypointListDialogFragment
import geo.BoundingBox
import geo.GeoPoint3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.CacheDownloader
import app.geo.ActivityState
import model.DialogUtils
import app.geo.Logger
import app.geo.LowPassFilter
import navigation.NavigableRouteOverlay
import app.waypoints.SearchResultsOverlay
import navigation.NavigableRoute
import search.SearchResult
import kotlin.math.max
import kotlin.math.min

abstract class BaseMapActivity2 : TrackingActivity(), TileMapViewCallback, MapEventHandler,
    WaypointSelector.WaypointSelectionListener, TrackSelector.TrackIdsListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.ConfirmListener, NameInputDialogFragment.NameResultListener,
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener, MultiChoiceDialogFragment.DialogListener,
    UnitPickerDialogFragment.UnitPickerListener,
    DialogResultHandler, OverlayListener, TiledMapLayer.LoadListener {

    companion object {
        /**
         * Held in the companion, this state is shared by all instances of the activity and
         * outlives any single one.
         */
        private var savedLayerState: LayerState? = null

        fun setSavedLayerState(layerState: LayerState?) {
            savedLayerState = layerState
        }
    }

    private lateinit var viewSwitcher: ViewSwitcher
    private var overlayOpacitySeekbar: WideSeekbar? = null
    private var infoLabel: TextView? = null
    private var statusLabel: TextView? = null

    lateinit var drawerLayout: DrawerLayout

    private lateinit var northUpButton: NorthUpButton

    private var toolbarAtBottom = false
    private var destroyed = false

    lateinit var mapContainer: RelativeLayout

    lateinit var mapView: ScreenTileMapView2

    private var lastTimestamp = 0L

    private var currentLayerId = -1L
    private var datafieldContainer: OnMapDatafieldContainer? = null

    private lateinit var layerManager: CacheDownloader
    private var overlayManager: OverlayManager? = null
    private var gestureHandler: MapTouchHandler? = null

    private var statusFlag = false

    private var autoCenter = true
    private var trackUp = true

    private val lowPassFilter = LowPassFilter()

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Going online triggers a refresh so tiles can be fetched; losing the network only marks the
     * map offline.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.isOffline = false
            mapView.refresh()
        }

        override fun onLost(network: Network) {
            mapView.isOffline = true
        }

        override fun onUnavailable() {
            mapView.isOffline = true
        }
    }

    protected fun onZoomChanged(zoom: Int) {
        // Controls are updated only when a map layer is set.
        mapView.tiledMapLayer?.also { mapLayer ->
            val zci = zoomControls
            zci.setZoomLevel(zoom)
            zci.setIsZoomInEnabled(mapView.canZoomIn())
            zci.setIsZoomOutEnabled(mapView.canZoomOut())
        }
    }

    override fun onSearchResults(searchResults: MutableList<SearchResult>) {
        showSearchResults(searchResults)
    }

    override fun onScroll(distX: Float, distY: Float): Boolean {
        gestureHandler?.onSingleTap(distX, distY)
        return true
    }

    override fun getOverlayId(index: Int): Long {
        return mapView.tiledOverlay?.expirationMillis ?: -1L
    }

    override fun onZoomLevelChanged(zoomLevel: Int) {
        // The update is posted so it runs on the thread that owns zoomControls.
        zoomControls.post { onZoomChanged(zoomLevel) }
    }

    lateinit var zoomControls: SMZoomControls

    /**
     * Map center and zoom level the map view is moved to.
     */
    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    private var pendingAction: Runnable? = null

    protected var bannerController: AdsController? = null

    /**
     * Shows an ad banner if ads are enabled.
     */
    protected open fun setupBanner() {
        try {
            val banner = findViewById<ViewStub>(R.id.vs_banner)

            // bannerController is assigned even when ads turn out to be disabled below.
            bannerController = ActivityRegistry.getInstance(this).createAdsController(this)

            val abc = bannerController

            if (abc == null || !abc.isAdsEnabled) {
                return
            }

            abc.attachBanner(this, banner, object: AdsController.AdViewCallback {
                override fun onBannerShown(banner: View) {
                    // The base scale uses the banner height, but never less than the
                    // banner_min_height dimension.
                    setBaseScale2(max(resources.getDimension(R.dimen.banner_min_height), banner.height.toFloat()))
                    updateScalebarOffset()
                }

                override fun shouldShowBanner(): Boolean {
                    return false
                }

                override fun onPurchaseRequested() {
                    AppStorageHelper.startPurchaseFlow(this@BaseMapActivity2)
                }
            })
        } catch (e: Exception) {
            // A failing banner setup is only logged, so the map still opens.
            Logger.log(e)
        }
    }

    /**
     * @see MultiChoiceDialogFragment.DialogListener.onDialogSelected
     */
    override fun onDialogSelected(dialogRequestCode: Int, selected: IntArray) {
        when (dialogRequestCode) {
            4 -> {
                datafieldContainer?.datafieldController?.apply {
                    selected.forEach { selection ->
                        toggle(selection)
                    }
                }
            }
        }
    }

    /**
     * @see EnterMultiTextDialogFragment.EnterMultiTextDialogListener.onDialogPositive
     */
    override fun onDialogPositive(dialogRequestCode: Int, values: Array<String>, extra: Bundle) {
        if (dialogRequestCode == 34542 && intent != null) {
            // The editor needs two texts; a result with fewer values is ignored.
            if (values.size > 1) {
                gestureHandler?.getActiveEditor()?.onTextsEntered(values[0], values[1])
            }
        }
    }

    /**
     * @see EnterMultiTextDialogFragment.EnterMultiTextDialogListener.onDialogNegative
     */
    override fun onDialogNegative(dialogRequestCode: Int) {}

    fun updateNorthUpButton() {
        setNorthUpButtonState(northUpButton)
    }

    protected open fun setDatafieldsVisible(visible: Boolean) {
        val hasFixedHeightDFields = resources.getBoolean(R.bool.fixed_height_datafields)

        if (visible) {
            datafieldContainer?.showDatafields()
        } else {
            datafieldContainer?.hideDatafields()
        }

        // Fixed-height datafields leave the scalebar position unchanged, so the offset is
        // recomputed only otherwise.
        if (!hasFixedHeightDFields) {
            updateScalebarOffset()
        }
    }

    override fun onTrackChanged(itemType: TrackChangeListener.ChangeType, op: Int, vararg selectedIDs: Long) {
        gestureHandler?.onTrackChanged(itemType, op, *selectedIDs)
    }

    fun showProgressFragment(msg: String?) {
        val fm: FragmentManager = supportFragmentManager
        // Any progress fragment already shown under the same tag is removed first, so at most one
        // is visible.
        fm.findFragmentByTag("frg_pgr")?.also { fragment ->
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        val progressFragment: Fragment = ProgressDialogFragment()
        progressFragment.arguments = Bundle().apply {
            putString("msg", msg ?: getString(R.string.progress_default))
            putBoolean("lck_or", true)
        }
        // commitAllowingStateLoss lets this run even after the activity state has been saved.
        fm.beginTransaction().add(R.id.fragment_container, progressFragment, "frg_pgr").commitAllowingStateLoss()
    }

    override fun onMotionEvent(event: MotionEvent) {}

    fun stopTrackingAndExit() {
        // A RemoteException from the service is logged so that tracking is still stopped and the
        // activity still finishes.
        try {
            getTrackingService()?.stopTrackingSession()
        } catch (e: RemoteException) {
            Logger.log(e)
        }
        stopTracking()
        stopService(Intent(this, TrackingService::class.java))
        finish()
    }

    open fun handleSelectedIds(selectedIds: LongArray?) {
        // Null or empty selections show no markers.
        if (selectedIds != null && selectedIds.isNotEmpty()) {
            showTrackingMarkers(selectedIds)
        }
    }

    override fun onSelectionChanged(selectedIds: ArrayList<*>?) {
        loadMapCenter(selectedIds)
    }

    fun setZoomScale(scale: Float) {
        mapView.setBaseScale(scale)
        updateZoomLabels(scale, mapView.overZoomStep)
    }

    fun showSearchResults(searchResults: List<SearchResult>) {
        // An empty list launches nothing and leaves the map where it is.
        if (searchResults.isEmpty()) return
        CoroutineScope(Dispatchers.Main).launch {
            prepareSearchResultDisplay()

            var rmin: SearchResult? = null
            // rmin is set by the callback on the Default dispatcher. It is only read after
            // withContext has returned to Main.
            val cz = withContext(Dispatchers.Default) {
                locateSearchResult(searchResults, this@BaseMapActivity2) {
                    rmin = it
                }
            }

            // The activity may have finished while the result was located, so its views are left
            // alone in that case.
            if (!ActivityState.isAlive(this@BaseMapActivity2)) return@launch

            // With no center and zoom computed, the map stays put and no result is highlighted.
            if (cz != null) {
                mapView.apply {
                    setMapCenter(cz.center)
                    setZoomLevel(cz.zoom)
                    invalidate()
                }

                rmin?.also { r ->
                    (overlayController?.getOverlay(28) as SearchResultsOverlay?)?.setSearchResult(r)
                    routeHelper?.showSearchResult(r)
                }
            }
        }
    }

    fun zoomToLevel(zoomTo: Int) {
        mapView.tiledMapLayer?.also { tml ->
            if (zoomTo in 0..tml.getMaxZoomLevel()) {
                mapView.setZoomLevel(zoomTo)
            }
        }
    }

    fun showNavigationRoute(navRoute: NavigableRoute) {
        getTrackingService()?.also { it.startNavigation(navRoute) }

        val routeOverlay = overlayManager?.getOverlay(29) as NavigableRouteOverlay
        routeOverlay.setRoute(navRoute)

        zoomToBbox(navRoute.getBounds())
    }

    fun showTutorial(layoutId: Int) {
        // Adding a fragment to a finishing or destroyed activity is avoided.
        if (isFinishing || destroyed) return

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
            add(R.id.fragment_container, TutorialFragment(), "frg_tut")
        }.commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, intent)
        when (requestCode) {
            // Both request codes drop the tiled overlay, refresh the map and remove the overlay
            // state fragment if present.
            623476, 623477 -> {
                setTiledOverlayLayer(null)
                mapView.refresh()

                supportFragmentManager.findFragmentByTag("frg_toverlay_state")?.also { fragment ->
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
            }
        }
    }

    protected fun computeCenterAndZoom(bbox: BoundingBox, layerIndex: Int): CenterZoom {
        val level = mapView.getZoomLevelToFit(bbox) + layerIndex
        val layer = mapView.tiledMapLayer
        // The lower bounds are applied first and the max zoom last, so the max zoom wins when they
        // conflict. Example: fit level 10 plus layerIndex 2 gives 12; with layer min 3,
        // uniqueTileZoomLevel 5 and max 18 the result is 12. A fit level of 20 is capped at 18.
        // Without a layer the range falls back to 0..16.
        val zoom = min(layer?.getMaxZoomLevel() ?: 16, max(mapView.uniqueTileZoomLevel, max(layer?.getMinZoomLevel() ?: 0, level)))

        return CenterZoom(bbox.getCenter(), zoom)
    }

    open fun selectWaypoint(wpId: Long) {
        getTrackingService()?.also { service ->
            if (WaypointHelper.selectWaypoint(this, service, wpId)) {
                handleSelectedIds(longArrayOf(wpId))
            }
        }
    }

    override fun onActivityResultPrint(requestCode: Int, data: Intent?) {
        super.onActivityResultPrint(requestCode, data)

        when (requestCode) {
            2314 -> {
                stopTrackingAndExit()
            }

            2315 -> {
                clearTileOverlay()
            }

            2316 -> {
                // A result without layer state leaves the map unchanged.
                val mli = data?.getParcelableExtra<LayerState>("layer_info")
                if (mli != null) {
                    applyMapState(mli)
                }
            }

            623476 -> {
                mapView.tiledOverlay?.also { layer ->
                    if (layer is CachedTileLayer) {
                        zoomToBbox(layer.getBoundingBox())
                    }
                }
            }

            623477 -> {
                mapView.tiledOverlay?.also { layer ->
                    if (mapView.zoomLevel < layer.getMinZoomLevel()) {
                        mapView.setZoomLevel(layer.getMinZoomLevel())
                    } else {
                        mapView.setZoomLevel(layer.getMaxZoomLevel())
                    }
                    mapView.refresh()
                }
            }

            34543 -> {
                val wpId = data?.getLongExtra("wpId", -1L)
                // -1 marks a missing extra. The waypoint is loaded on IO, and waypoints are
                // reloaded back on Main afterwards.
                if (wpId != null && wpId != -1L) {
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            showWaypointFromId(this@BaseMapActivity2, wpId)
                        }

                        routeHelper?.reloadWaypoints()
                    }
                }
            }
        }
    }

    override fun onLayerSelected(layerInfo: CacheDownloader.LayerInfo, index: Int): Boolean {
        // Restricted layers are rejected up front with false, and nothing is loaded.
        if (overlayAdapter.isLayerRestricted(this, layerInfo)) {
            return false
        }

        CoroutineScope(Dispatchers.Main).launch {
            val errorReport = TileResultHolder()

            val tl = withContext(Dispatchers.IO) {
                loadLayerTile(this@BaseMapActivity2, layerInfo, errorReport)
            }

            // The layer is applied only when a tile was loaded and no error was reported. The
            // report is passed on in either case.
            if (tl != null && !errorReport.isError()) {
                setTiledOverlayLayerWithDefaults(tl)
            }
            onErrorReport(errorReport)
        }
        return true
    }

    protected open fun getLayoutId(showToolbarsAtBottom: Boolean): Int {
        return if (toolbarAtBottom) R.layout.acty_map2_bottom else R.layout.acty_map2
    }

    fun startAddWaypointFromCoordinates(x: Double, y: Double) {
        startActivity(Intent(this, AddWaypointFromCoordinatesActivity::class.java).apply {
            // The coordinates travel as a two-element array in x, y order.
            putExtra("coords.latlon", doubleArrayOf(x, y))
        })
    }

    override fun onNameResult(ids: LongArray?) {
        showMarkersIfAny(ids, true)
    }

    fun clearTileOverlay() {
        // The map view is reset and its tiles reloaded only when the map layer is at its maximum
        // zoom. Overlays are refreshed in every case.
        if (mapView.tiledMapLayer?.let { mapView.zoomLevel == it.getMaxZoomLevel() } == true) {
            mapView.reset()
            mapView.refreshTiles(null)
        }

        gestureHandler?.refreshOverlays()
    }

    fun showWaypointFolderDialog(wpId: Long) {
        val dialog = WaypointListDialogFragment()
        dialog.arguments = Bundle().apply {
            putBoolean("show_folders", true)
            putLong("wpId", wpId)
        }
        DialogUtils.showDialog(this, dialog)
    }

}
