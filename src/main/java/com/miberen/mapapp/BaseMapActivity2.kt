package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.RemoteException
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import data.RouteManager
import data.TiledCacheLayers
import data.WaypointManager
import app.dialog2.ChoiceDialogFragment
import dialog.ChoiceListener
import dialog.ConfirmDialog
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.NameInputDialogFragment
import app.dialog2.UnitPickerDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.waypoints.MapOverlay
import layers.ScalebarOverlay
import layers.WaypointOverlay
import app.geo.BitFlags
import model.HintHelper
import app.geo.Logger
import app.geo.LowPassFilter
import model.PrefUtils
import model.RoutePrefs
import model.ThreadPolicy
import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.HeadingInfo
import sensors.RouteInfo
import sensors.Waypoint
import shared.SharedBools
import shared.SharedStrings

abstract class BaseMapActivity2 : TrackingActivity(), TileMapViewCallback, MapEventHandler,
    WaypointListFragment.WaypointSelectionListener, TrackListFragment.TrackIdsListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.ConfirmListener,
    NameInputDialogFragment.NameResultListener,
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    ChoiceDialogFragment.ItemSelectListener,
    UnitPickerDialog.UnitPickerListener,
    ChoiceListener,
    MenuActionListener, TiledMapLayer.LoadListener {

    class CenterZoom(
        val center: GeoPoint3,
        val zoom: Int
    )

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Regaining a network clears offline mode and redraws the map. Losing it only marks the map
     * offline.
     */
    private inner class MapNetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.invalidateMap()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    private var destroyed = false
    private var busy = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var attributionContainer: LinearLayout? = null
    private var viewSwitcher: ViewSwitcher? = null
    private var imageButton: ImageButton? = null
    private var closeOverlayOpacityButton: ImageButton? = null
    private var overlayOpacitySeekbar: WideSeekbar? = null
    private var vibrator: Vibrator? = null
    private var headerText: TextView? = null
    private var infoText: TextView? = null
    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    private var bottomBar: View? = null
    private var progressBar: AProgressbar? = null
    private var footerText: TextView? = null
    private lateinit var northUpButton: NorthUpButton
    private lateinit var btInfo: View
    private var navigationDrawerFragment: NavigationDrawerFragment? = null
    private var legendFragment: MapLegendFragment? = null
    private var panelOpen = false
    private var lifecycleHelper: AdsController? = null
    private var isTablet = false
    private var centeredOnFirstFix = false
    lateinit var mapContainer: RelativeLayout
    private var zoomedToFit = false
    lateinit var mapView: ScreenTileMapView2
    private var lastLocation: Location? = null
    lateinit var zoomControls: SMZoomControls
    private var hasTrackingSession = false
    private var pendingAction: Runnable? = null
    private var exitPending = false
    private var datafieldHidden = false
    private var overlayView: View? = null
    private var currentOverlay: MapOverlay? = null
    private var currentLayerId: Long = 0
    private var lastRequestTime: Long = 0
    private var alwaysShowScale = false
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var autoZoomLevel = 0
    private var layerManager: TiledCacheLayers? = null
    private var datafieldHeight = 0f
    private var overlayManager: OverlayManager? = null
    private var scalebarBaseOffset = 0f
    var actionModeController: ActionModeController? = null
        private set
    private var initialized = false
    private var isCenterLocked = false
    private var serviceBound = false
    private lateinit var locationSyncButton: FadeButton
    private var lastUpdateTime: Long = 0
    private var paused = false
    private var pendingRestore = false
    private var pendingId = -1L
    private val datafieldKeys = ModeKeyResolver()
    private val pendingRunnables = ArrayList<Runnable>()
    private var autoCenter = true
    private var trackUp = true
    private val useHeadingFilter: Boolean
    private val headingFilter: LowPassFilter
    private val mapStateHelper: MapStateHelper by lazy { MapStateHelper(this) }
    private val serviceConnection: ServiceConnection?
    private val trackingCallback: TrackingService.Callback
    private val bboxRect = RectF()
    private val clipRect = Rect()
    private val waypointManager: WaypointManager by lazy { WaypointManager.getInstance(this) }
    private val routeManager: RouteManager by lazy { RouteManager.getInstance(this) }
    private val overlayStates = HashMap<Any, Any>()

    private fun showWaypointsInActionMode(wpIDs: LongArray) {
        // If a waypoint action mode is already active, the ids are added to it instead of starting
        // a new one.
        val waypointMode = actionModeController?.getWaypointActionMode()
        if (waypointMode == null) {
            actionModeController?.showWaypoints(wpIDs)
        } else {
            waypointMode.addWaypoints(wpIDs)
        }
    }

    private fun restoreTrimBBoxState(intent: Intent) {
        Toast.makeText(this, "TODO: restore action mode", Toast.LENGTH_LONG).show()
        val trimBBox = intent.getParcelableExtra<RectF>("trimBBoxState")
        actionModeController?.restoreTrimBBox(trimBBox)
    }

    private fun getLayerId(preferences: SharedPreferences, intent: Intent?): Long {
        if (intent != null && intent.hasExtra("layerId")) {
            val layerId = intent.getLongExtra("layerId", 0L)
            // The extra is removed after it is read, so a later call falls back to the stored
            // preference.
            intent.removeExtra("layerId")
            return layerId
        }
        // A missing preference gives -1, which is clamped to layer id 0.
        return Math.max(0L, preferences.getLong("map.layer.id", -1L))
    }

    private fun showDistanceInActionMode(list: ArrayList<GeoPoint>) {
        // The list must hold at least two points; only the first two are used.
        actionModeController?.showDistance(list[0], list[1])
    }

    private fun savePreferences() {
        val prefs = preferences
        val editor = prefs.edit()
        // Position and zoom are written only after initialization, so an early save keeps the
        // previously stored view.
        if (initialized) {
            val center = mapView.getMapCenter()
            // Coordinates are stored as integer microdegrees, e.g. 52.5 becomes 52500000.
            editor.putInt("map.lat", GeoPoint.toMicroDegrees(center.latitude))
            editor.putInt("map.lon", GeoPoint.toMicroDegrees(center.longitude))
            editor.putInt("map.zoom", mapView.zoomLevel)
            editor.putFloat("map.scale", mapView.baseScale)
        }
        editor.putLong("map.layer.id", currentLayerId)
        val tiledOverlay = mapView.tiledOverlay
        if (tiledOverlay != null) {
            // Only a single tiled overlay is persisted, stored as a one-element list.
            PrefUtils.putLongList(editor, "map.tiledoverlays.ids", listOf(tiledOverlay.layerId))
        } else {
            editor.remove("map.tiledoverlays.ids")
        }
        val visibleOverlayIds = overlayManager?.getVisibleOverlayIds()
        // An empty or null set removes the key instead of storing an empty list.
        if (!visibleOverlayIds.isNullOrEmpty()) {
            PrefUtils.putIdList(editor, "map.vis.overlays.ids", visibleOverlayIds)
        } else {
            editor.remove("map.vis.overlays.ids")
        }
        // The counter goes up by one on every save. When absent it reads as 1, so the first save
        // writes 2.
        editor.putInt("scount", prefs.getInt("scount", 1) + 1)
        editor.apply()
    }

    private fun addWaypointAtMapCenter() {
        val manager = WaypointManager.getInstance(this)
        val center = mapView.getMapCenter()
        val time = System.currentTimeMillis()
        val baseName = getString(AppStrings.waypointDefaultName)
        val name = manager.createUniqueName(baseName)
        val waypoint = Waypoint(name, center.latitude, center.longitude, time)
        waypoint.setIconId(WaypointIcons.Style.WAYPOINT_ORANGE.iconId)

        fun storeWaypoint() {
            manager.insert(waypoint)
            // overlay 2 is the waypoint overlay
            val overlay = overlayManager?.getOverlay(2) as WaypointOverlay?
            overlay?.addWaypoint(waypoint)
            mapView.invalidateMap()
            Toast.makeText(this, getString(AppStrings.waypointSaved, waypoint.name), Toast.LENGTH_SHORT).show()
        }

        // In both branches the insert runs on the main thread. The coroutine only defers it to a
        // later main-loop pass.
        if (!ThreadPolicy.useBackgroundThread(this)) {
            storeWaypoint()
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                storeWaypoint()
            }
        }
    }

    private fun registerNetworkCallback(manager: ConnectivityManager) {
        val callback = MapNetworkCallback()
        manager.registerDefaultNetworkCallback(callback)
        // The instance is kept so that unregistering uses the same callback object.
        networkCallback = callback
    }

    private fun refreshTrackingStatus() {
        try {
            val service = getTrackingService()
            // A missing service is reported as tracking state 0.
            updateTrackingStatus(service?.getTrackingState() ?: 0, 0)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    private fun unbindTrackingService() {
        // serviceBound is cleared only when unbinding succeeds. After a RemoteException it stays
        // true.
        if (serviceBound && serviceConnection != null) {
            try {
                getTrackingService()?.unregisterCallback(trackingCallback)
                unbindService(serviceConnection)
                serviceBound = false
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
        }
    }

    private fun saveRoute(route: RouteInfo, finishRouteEdit: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            showProgress(getString(SharedStrings.pleaseWait))
            // Only the save runs on the IO dispatcher. The progress and action-mode calls stay on
            // the main thread.
            val result = withContext(Dispatchers.IO) {
                routeManager.saveRoute(route)
            }
            hideProgress()
            if (finishRouteEdit) {
                actionModeController?.getRouteActionMode()?.finish()
            }
            if (RoutePrefs.showAfterSave(this@BaseMapActivity2)) {
                showRoute(result.second)
            }
        }
    }

    /**
     * Returns false for unhandled keys so the caller can pass them on.
     */
    private fun handleKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // C only turns auto-centering on and never toggles it off.
            KeyEvent.KEYCODE_C -> if (!autoCenter) setAutoCenter(true)
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_R -> super.showDatafieldSettings()
            KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_N -> TrackingActions.showLocation(this, getTrackingService())
            KeyEvent.KEYCODE_T -> toggleTrackRecording()
            KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> mapView.zoomOut(null)
            KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_NUMPAD_ADD -> mapView.zoomIn(null)
            KeyEvent.KEYCODE_DPAD_UP -> panMap(Direction.UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> panMap(Direction.DOWN)
            KeyEvent.KEYCODE_DPAD_LEFT -> panMap(Direction.LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> panMap(Direction.RIGHT)
            else -> return false
        }
        return true
    }

    private fun showLocationInfo() {
        TrackingActions.showLocation(this, getTrackingService())
    }

    /**
     * Example: first 0b0110, second 0b0100, mask 0b0010 gives true; with mask 0b0100 it gives
     * false.
     */
    private fun maskedBitsDiffer(first: Int, second: Int, mask: Int): Boolean {
        return (first and mask) != (second and mask)
    }

    private fun updateScalebarOffset() {
        val offset = MapLayout.getScalebarOffset(this, mapView, isTablet)
        // overlay 11 is the scale bar
        overlayManager?.setOverlayOffset(11, offset)
    }

    private fun showNorthUpHint() {
        HintHelper.showHint(this, northUpButton)
    }

    private fun applyLayerState(state: LayerState) {
        val layers = TiledCacheLayers.getInstance(this)
        if (!state.isOverlay) {
            val tiledMapLayer = mapView.tiledMapLayer
            // The base layer is replaced only if it differs, so an unchanged layer is not
            // reloaded.
            if (tiledMapLayer == null || tiledMapLayer.layerId != state.layerId) {
                val layer = layers.getTiledMapLayerById(this, state.layerId)
                if (layer != null) {
                    setMapLayer(layer, false)
                }
            }
        } else {
            val layer = layers.getTiledMapLayerById(this, state.layerId)
            if (layer != null) {
                setOverlayLayer(layer)
            }
        }
        val bbox = state.bbox
        if (bbox != null) {
            val zoom = mapView.getZoomLevelForBBox(bbox)
            mapView.setMapCenter(bbox.getCenter())
            // Zooms one level beyond the level computed for the bbox, after centering on it.
            mapView.zoomToLevel(zoom + 1)
        }
        mapView.invalidateMap()
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback
        if (callback != null) {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback)
        }
    }

    private fun applyDatafieldVisibility(fieldId: Int, visible: Boolean, mode: ModeKeyResolver.Mode) {
        var show = visible
        // A visible request is overridden by the per-mode "cb.df.record" preference, which
        // defaults to true.
        if (show) {
            val key = datafieldKeys.getKey(mode, "cb.df.record")
            if (preferences.getBoolean(key, true)) {
                showDatafields(mode)
            } else {
                show = false
            }
        }
        setDatafieldsVisible(show)
    }

    private fun updateScalebarPosition() {
        if (overlayManager != null && overlayManager?.isOverlayVisible(11) == true) {
            val scalebar = overlayManager?.getOverlay(11) as ScalebarOverlay
            val container = datafieldContainer
            val datafieldsShown = container != null && container.hasVisibleFields()
            // On phones the offset is the default, plus the datafield height when fields are
            // visible, plus the base offset (10 + 40 + 5 = 55). On tablets, a fixed scalebar
            // short-circuits the call, so setBottomOffset is never called.
            val changed = if (!isTablet) {
                scalebar.setBottomOffset(scalebar.getDefaultOffset() + (if (datafieldsShown) datafieldHeight else 0f) + scalebarBaseOffset)
            } else {
                !resources.getBoolean(SharedBools.fixedScalebar) &&
                    scalebar.setBottomOffset(MapLayout.getScalebarOffset(this, mapView, isTablet))
            }
            // The map is redrawn only when setBottomOffset reports a change.
            if (changed) {
                mapView.invalidateMap()
            }
        }
    }

    private fun updateInfoButtonVisibility(flags: Int) {
        val hide = BitFlags.containsAny(flags, 7808)
        // Visibility is changed only when it actually differs, so repeated calls with the same
        // flags do nothing.
        if (hide && btInfo.visibility == View.VISIBLE) {
            btInfo.visibility = View.GONE
            return
        }
        if (!hide && btInfo.visibility == View.GONE) {
            btInfo.visibility = View.VISIBLE
        }
    }

    private fun showTrackingHintIfIdle() {
        // The hint is scheduled 1.5 s later, only while the bound service reports state 0.
        if (resources.getBoolean(AppBools.showTrackingHint) && serviceBound && initialized && getTrackingService() != null) {
            val service = getTrackingService()
            if (service != null && service.getTrackingState() == 0) {
                mapContainer.postDelayed({
                    TrackingHint.show(this, appConfig.getHintId())
                }, 1500L)
            }
        }
    }

    private fun hideLocationSyncButton() {
        hideView(locationSyncButton)
    }

    private fun updateLocationAndOverlays(
        location: Location?,
        headingInfo: HeadingInfo?,
        forceUpdate: Boolean = false,
        locateMe: Boolean = false
    ) {
        // Updates arriving while the activity is finishing are ignored.
        if (isFinishing) return
        overlayManager?.updateLocation(location, headingInfo, forceUpdate)
        if (location != null) {
            lastLocation = location
            // Zoom-to-fit runs only when the preference asks for it, before the first fit, and
            // once the view has a width. The accuracy radius is doubled into a diameter, so 25 m
            // accuracy fits a 50 m square.
            if (locateMe && preferences.getString("pkey_wf_locate_me", "pref_wf_do_nothing") == "pref_wf_zoom_to_fit" &&
                !zoomedToFit && autoCenter && location.hasAccuracy() && mapView.width > 0
            ) {
                val diameter = location.accuracy * 2
                val zoom = mapView.getZoomLevelForSize(diameter, diameter)
                // zoomedToFit is set only when the zoom actually changed; if the map is already at
                // that level, a later fix can try again.
                if (mapView.zoomLevel != zoom) {
                    setZoomLevel(zoom)
                    zoomedToFit = true
                }
            }
            if (autoCenter) {
                // The map rotates only for headings of source GPS_DELTA, and the optional low-pass
                // filter smooths them first.
                if (trackUp && headingInfo != null && headingInfo.source == HeadingInfo.Source.GPS_DELTA) {
                    val heading = if (useHeadingFilter) headingFilter.filter(headingInfo.heading) else headingInfo.heading
                    mapView.setMapRotation(heading, false)
                }
                mapView.setMapCenter(location)
                // The first auto-centered fix that is not a locate-me request zooms in to at least
                // level 12, once per activity instance.
                if (!locateMe && !centeredOnFirstFix) {
                    if (mapView.zoomLevel < 12) {
                        setZoomLevel(12)
                    }
                    centeredOnFirstFix = true
                }
                mapView.postInvalidate()
                hideLocationSyncButton()
                // The early return keeps the sync button hidden while auto-centering. Otherwise a
                // fix that is not followed shows the sync button.
                return
            }
            showLocationSyncButton()
        } else if (headingInfo == null) {
            return
        }
        mapView.postInvalidate()
    }

    companion object {
        /**
         * Being in the companion object, this state is shared by all instances and outlives an
         * activity recreated in the same process.
         */
        private var pendingLayerState: LayerState? = null

        fun setPendingLayerState(state: LayerState?) {
            pendingLayerState = state
        }
    }
}
