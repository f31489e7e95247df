package com.miberen.mapapp

import B.DatabaseProvider
import B.FavoritesRepository
import B.LayerManager
import E.GeoPoint3
import E.GeoPointInfo
import E.RoutePoint
import P.ActivityHelper
import P.ActivityResults
import P.BitFlags
import app.geo.Logger
import P.LowPassFilter
import P.PreferenceDefaults
import X.NavigationUpdateInfo
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import android.os.RemoteException
import android.view.Gravity
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.preference.PreferenceManager
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.wizard.WizardLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog2.ConfirmDialog
import app.dialog2.EnterMultiTextDialog
import app.dialog2.FolderSelectDialog
import app.dialog2.GeoObjectSetHolder
import app.dialog2.MessageDialog
import app.dialog2.NameDialog
import app.waypoints.MapOverlay
import app.waypoints.WaypointOverlay
import java.util.ArrayList
import java.util.HashMap

abstract class BaseMapActivity2 : TrackingBaseActivity(), TileMapViewCallback, MapEventHandler,
    WaypointSelection.Listener, TrackIdsSelection.Listener, SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.Listener, NameDialog.Listener, EnterMultiTextDialog.Listener, MessageDialog.Listener,
    FolderSelectDialog.Callback, GeoObjectSetHolder, ItemsSelectedListener, TiledMapLayer.LoadListener {

    companion object {
        /**
         * Shared by all instances, so a state stored here remains after the activity that stored
         * it is gone.
         */
        private var pendingState: SavedMapState? = null

        fun storePendingState(state: SavedMapState?) {
            pendingState = state
        }
    }

    private var hasTrackingSession = false
    private var initialized = false

    private var imageButton: ImageButton? = null
    private var northUpButton: NorthUpButton? = null

    private var navigationDrawerFragment: NavigationDrawerFragment? = null
    private var legendFragment: MapLegendFragment? = null

    /**
     * The main container
     */
    lateinit var mapContainer: RelativeLayout

    /**
     * The map view
     */
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls
    private var destroyed = false

    private var currentOverlay: MapOverlay? = null

    private var currentLayerId: Long = 0

    private lateinit var layerManager: LayerManager

    private var overlayManager: OverlayManager? = null


    var gestureHandler: MapTouchHandler? = null
        private set

    private var hasValidCenter = false

    private val pendingRunnables = ArrayList<Runnable>()

    private var autoCenter = true

    private var trackUp = true

    private val isTablet = true

    private val lowPassFilter = LowPassFilter(5)

    protected val settings: MapViewModel by viewModels()

    private val activityViewModel: MapActivityViewModel by viewModels()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            trackingServiceBinder = binder as TrackingService.ServiceBinder
            try {
                // A failed listener registration is only logged; the activity still counts itself
                // as bound.
                trackingServiceBinder?.addListener(trackingListener)
            } catch (e: RemoteException) {
                Logger.e(e)
            }
            setServiceBound(true)
            // Runs only after the binder and the bound flag are set, so an update queued before
            // the connection existed can reach the service.
            runPendingUpdate()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                // The listener is removed while the binder reference still exists; it is cleared
                // only afterwards.
                trackingServiceBinder?.removeListener(trackingListener)
            } catch (e: RemoteException) {
                Logger.e(e)
            }
            trackingServiceBinder = null
            setServiceBound(false)
        }
    }

    private val trackingListener = object : ITrackingListener.Stub() {
        override fun onLocationChanged(location: Location?, info: GeoPointInfo?) {
            updateLocation(location, info, false, true)
        }

        override fun onRoutePointAdded(newRoutePoint: RoutePoint) {
            getOverlayController()?.addRoutePoint(newRoutePoint)
        }

        override fun onNavigationUpdate(navigationUpdateInfo: NavigationUpdateInfo) {
            val activity = this@BaseMapActivity2
            // Navigation updates that arrive while the activity is not active are dropped.
            if (ActivityHelper.isActive(activity)) {
                getOverlayController()?.updateNavigation(navigationUpdateInfo)
                gestureHandler?.updateNavigation(activity, navigationUpdateInfo)
            }
        }

        override fun onTrackSaved(trackId: Long) {
            // An unset preference counts as showing the track on the map; any other stored value
            // does nothing.
            when (preferences.getString("pkey_wf_track_save", "pref_wf_show_on_map")) {
                "pref_wf_show_details" -> {
                    val intent = Intent(this@BaseMapActivity2, TrackDetailsFragmentActivity::class.java)
                    intent.putExtra("trackId", trackId)
                    this@BaseMapActivity2.startActivity(intent)
                }
                "pref_wf_show_on_map" -> onTrackIdsSelected(longArrayOf(trackId))
            }
        }

        override fun onStateChanged(state: Int, previousState: Int) {
            // These callbacks come from a binder stub, so view work is posted to the UI thread.
            runOnUiThread {
                onTrackingStateChanged(state, previousState)
                // the 128 flag has just been raised
                if (!BitFlags.isSet(previousState, 128) && BitFlags.isSet(state, 128)) {
                    onStateFlagSet()
                }
            }
        }

        override fun onLocationReceived(loc: Location, info: GeoPointInfo?, z1: Boolean) {
            updateLocation(loc, info, z1)
        }
    }

    private val rectF = RectF()

    private val rect = Rect()

    /**
     * Handles the event of attached views.
     *
     * @param view The view that got attached.
     */
    override fun onViewAttached(view: MapViewHolder) {
        // Restoring the tiled overlay and the visible tracks is skipped while a tracking session
        // exists.
        if (!hasTrackingSession) {

            val tModOverlayIdList = PreferenceDefaults.getLongList(preferences, "map.tiledoverlays.ids")
            if (tModOverlayIdList.isNotEmpty()) {
                val errHolder = TileResultHolder()
                // Only the first stored overlay id is used; the others are ignored.
                val overlay = layerManager.getLayer(this, tModOverlayIdList.first().toLong(), errHolder)
                if (!errHolder.hasError() && overlay != null) {
                    mapView.setTiledOverlay(overlay)
                    updateOverlayVisibility(overlay)
                } else {
                    Logger.d(errHolder.getErrorMessage())
                    Toast.makeText(this, errHolder.getErrorMessage(), Toast.LENGTH_SHORT).show()
                }
            }

            CoroutineScope(Dispatchers.Main).launch {
                // The track query runs on the IO dispatcher and the overlay is updated back on
                // Main. An empty result leaves the overlay and map unchanged.
                val ids = withContext(Dispatchers.IO) {
                    queryVisibleTracks()
                }
                if (ids.isNotEmpty()) {
                    (getOverlayController()?.getOverlay(2) as WaypointOverlay?)?.setIds(ids)
                    mapView.redraw()
                }
            }
        }

        // Work queued before the view was attached runs exactly once here, then the queue is
        // emptied.
        pendingRunnables.forEach { it.run(); }
        pendingRunnables.clear()

        val prefs = preferences

        if (prefs.getBoolean("cb_scale", true)) {
            updateScaleBar()
        }

        if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
            overlayManager?.getOverlay(12)
        }

        PreferenceDefaults.getIntList(preferences, "map.vis.overlays.ids")
            .takeIf {
                it.isNotEmpty()
            }?.let { visIds ->
                for (id in visIds) {
                    overlayManager?.getOverlay(id.toInt())?.setVisible(true)
                }
            }

        if (mapView.isScalable()) {
            // Check the zoom scale
            prefs.getFloat("map.scale", 1f).let {
                // Only a stored scale above 1 is applied, so the default of 1 and smaller values
                // keep the current scale.
                if (it > 1f)
                    setZoomScale(it)
            }
        }

        // Overlays are rebuilt here only while not yet initialized and only when the view model
        // asks for it.
        if (!initialized && settings.shouldUpdateOverlays()) {
            updateOverlays()
        }

        refreshMapZoom(mapView.zoomLevel)

        // Zoom labels are updated only while the map is zoomed past its base level.
        if (mapView.overZoomStep > 0) {
            updateZoomLabels(mapView.baseScale, mapView.overZoomStep)
        }

        if (getDrawerLayout().isDrawerOpen(
                Gravity.RIGHT)) {
            legendFragment?.updateLegend()
        }

        // A missing value reads as 0, which is older than any current tutorial version, so first
        // runs show it after a 1500 ms delay.
        val lastPrefsVer = prefs.getInt("pres.tut.version", 0)
        if (lastPrefsVer < TutorialVersion.current()) {
            mapContainer.postDelayed({
                showTutorial(lastPrefsVer)
            }, 1500)
        }

        // Set only after attach-time setup has run.
        hasValidCenter = true

        scheduleTrackingPrompt()
    }

    /**
     * Launch the main help for this app.
     */
    fun startHelpActivity() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    /**
     * Load error notification.
     *
     * @param layer   The [TiledMapLayer] layer.
     * @param errCode The Error code.
     * @param err     The error message.
     */
    override fun onLoadError(layer: TiledMapLayer, errCode: TiledMapLayer.LoadListener.ErrorCode, err: String?) {
        when (errCode) {
            TiledMapLayer.LoadListener.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK -> {
                // Layers are compared by identity. The base layer is reloaded, while a matching
                // overlay only needs a redraw. Other error codes are ignored.
                if (layer === mapView.tiledMapLayer) {
                    mapView.reloadTiledMapLayer()
                } else {
                    val ovl = mapView.tiledOverlay
                    if (ovl != null && ovl === layer) {
                        mapView.redraw()
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * The index is ignored because this activity has a single map view.
     */
    override fun getViewAt(index: Int): ScreenTileMapView2 {
        return mapView
    }

    /**
     * Start the manage layers list.
     */
    fun startManageLayers() {
        startActivity(Intent(this, ManageLayersListFragmentActivity::class.java))
    }

    override fun getTrackId(index: Int): Long {
        return currentLayerId
    }

    protected fun getNavigationDrawer(): NavigationDrawerFragment? {
        return navigationDrawerFragment
    }

    fun startOptions() {
        startActivity(Intent(this, V11OptionsActivity::class.java))
    }

    protected fun getOverlayController(): OverlayManager? {
        return overlayManager
    }

    fun startRouteList(routeId: Long) {
        val intent = Intent(this, RouteListActivity::class.java)
        intent.putExtra("show_ads", settings.shouldShowAds())
        startActivity(intent)
    }

    protected val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    fun startTrackList() {
        val intent = Intent(this, TrackListActivity::class.java)
        intent.putExtra("show_ads", settings.shouldShowAds())
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results never reach any handler.
        if (resultCode != RESULT_OK)
            return

        when (requestCode) {
            2315 -> startMapResult()
            else -> {
                // The wizard gets the first chance at a result; the generic handler sees it only
                // when the wizard did not consume it.
                if (!WizardLauncher.handleActivityResult(this, requestCode, resultCode, data)) {
                    ActivityResults.handleResult(this, requestCode, resultCode, data)
                }
            }
        }
    }

    protected abstract fun updateOverlays()

    protected abstract fun initViews(rlRoot: RelativeLayout)

    class CompanionHolder (
        private val center: GeoPoint3,
        private val zoom: Int
    ) {
        fun center(): GeoPoint3 = center
        fun zoom(): Int = zoom
    }

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    abstract fun refreshUi()

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // Redrawing after connectivity returns lets the map fetch the tiles it could not load
            // while offline.
            mapView.setOffline(false)
            mapView.redraw()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    /**
     * Created on first access, not when the activity is constructed.
     */
    private val deferredState = lazy { FavoritesRepository.get(applicationContext) }

    private val layerStoreLazy = lazy { DatabaseProvider.get(applicationContext) }

    private val layerCache = HashMap<Any?, Any?>()
}
