package com.miberen.mapapp

import B.LayerManager
import B.RouteManager
import B.WaypointManager
import E.GeoCoords
import E.GeoPoint
import P.BitFlags
import app.geo.Logger
import P.UnitConversions
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.os.Vibrator
import android.view.Menu
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog2.AlertDialogFragment
import app.dialog2.ChoiceDialogFragment
import app.dialog2.DialogResultListener
import app.dialog2.EditTextDialogFragment
import app.dialog2.HintPrefs
import app.dialog2.ListDialogFragment
import app.dialog2.MultiEditTextDialogFragment
import app.waypoints.MapItem
import kotlin.math.max
import kotlin.math.min

abstract class BaseMapActivity2 : TrackingServiceActivity(), TileMapViewCallback, MapViewListener,
    MapLayerPicker.Listener, MapActionHandler.Listener, SharedPreferences.OnSharedPreferenceChangeListener,
    AlertDialogFragment.Callback, EditTextDialogFragment.Callback, ListDialogFragment.Callback,
    MultiEditTextDialogFragment.Callback, ChoiceDialogFragment.Callback, DialogResultListener, MapHost,
    TiledMapLayer.ErrorListener {

    private var recoveryMode = false
    private var intentHandled = false
    private lateinit var attributionContainer: LinearLayout
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var btToggleOverlayOpacity: ImageButton
    private lateinit var btCloseOverlayOpacity: ImageButton
    private lateinit var seekbarOverlayOpacity: WideSeekbar
    private lateinit var vibrator: Vibrator
    private lateinit var tvZoomScale: TextView
    private lateinit var tvOverZoom: TextView
    private lateinit var progressContainer: View
    private lateinit var progressBar: AProgressbar
    private lateinit var tvProgress: TextView
    private lateinit var northUpButton: NorthUpButton
    private lateinit var btInfo: View
    private var navigationDrawerFragment: NavigationDrawerFragment? = null
    private var mapLegendFragment: MapLegendFragment? = null
    private var legendRegistered = false
    private var activityTracker: ActivityTracker? = null
    private var toolbarAtBottom = false
    lateinit var rootView: RelativeLayout
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls
    private var destroyed = false
    private lateinit var zoomControlsContainer: View
    private var selectedMapItem: MapItem? = null
    private var overzoomHintShown = false
    private lateinit var layerManager: LayerManager
    private var controlsHelper: MapControlsHelper? = null
    private lateinit var activityHelper: MapActivityHelper
    private var activityStarted = false
    private var showRecordAction = false
    private lateinit var locationSyncButton: FadeButton
    private var lastActionTime = 0L
    private val pendingActions = ArrayList<Any>()
    private var showControls = true
    private var trackUp = true
    private val waypointManager: WaypointManager by lazy { WaypointManager.getInstance(this) }
    private val routeManager: RouteManager by lazy { RouteManager.getInstance(this) }
    private val screenConfig: MapScreenConfig by lazy { MapScreenConfig(this) }

    companion object {
        /**
         * Held in the companion, so it is shared by all instances of this activity and outlives a
         * recreated one in the same process.
         */
        private var pendingMapState: MapViewState? = null

        fun setPendingMapState(state: MapViewState?) {
            pendingMapState = state
        }
    }

    class CenterAndZoom(val center: GeoPoint, val zoomLevel: Int)

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Gaining a network clears offline mode and redraws so tiles can load again. Losing it only
     * marks the view offline, with no redraw.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = preferences
        settings.setAppStartCount(preferences.getInt("app_sc", 0))
        toolbarAtBottom = prefs.getBoolean("map_tb_bottom", false)
        setContentView(getLayoutId(toolbarAtBottom))
        rootView = findViewById(R.id.map_root)
        activityStarted = false
        val cacheRoot = AppStorage.getTileCacheRoot(this)
        val startIntent = intent
        if (startIntent != null) {
            // The extra is removed only when it is true, so later reads of this intent do not
            // report a first start again.
            if (startIntent.hasExtra("frst.strt")) {
                settings.setFirstStart(startIntent.getBooleanExtra("frst.strt", false))
                if (settings.isFirstStart()) {
                    startIntent.removeExtra("frst.strt")
                }
            }
            recoveryMode = startIntent.getBooleanExtra("recovery_mode", false)
        }
        val errorReport = TileResultHolder()
        val layerId = readLayerId(prefs, intent)
        layerManager = LayerManager.getInstance(this)
        // Position is stored as E6 ints. With no saved state it starts at 0/0 and zoom 1, and zoom
        // is clamped to the layer once it is loaded.
        val latE6 = prefs.getInt("map.lat", 0)
        val lonE6 = prefs.getInt("map.lon", 0)
        val zoom = prefs.getInt("map.zoom", 1)
        mapView = findViewById(R.id.mapview)
        val connectivityManager = getSystemService("connectivity") as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        val isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected
        // This is only the starting state; NetworkStateCallback keeps it up to date afterwards.
        mapView.setOffline(!isConnected)
        controlsHelper = MapControlsHelper(this, mapView, screenConfig)
        activityHelper = MapActivityHelper(this)
        zoomControls = findViewById(R.id.zoom_controls)
        // Only "large" changes the controls; any other value keeps the default type.
        if (prefs.getString("pref_list_map_zoombuttons_type", "normal") == "large") {
            zoomControls.setType(SMZoomControls.Type.Large)
        }
        zoomControlsContainer = findViewById(R.id.zoom_controls_container)
        zoomControls.setOnZoomClickListener(object : SMZoomControls.OnZoomClickListener {
            override fun onZoomLevelClicked() {
                onZoomLevelAction()
            }

            override fun onZoomInClicked() {
                mapView.zoomIn(null)
            }

            override fun onZoomOutClicked() {
                mapView.zoomOut(null)
            }

            // The result tells the view whether the long click was consumed.
            override fun onZoomLevelLongClicked(): Boolean {
                return onZoomLevelAction()
            }
        })
        tvZoomScale = findViewById(R.id.tv_zoom_scale)
        tvZoomScale.setOnClickListener { onZoomScaleClick(it) }
        tvOverZoom = findViewById(R.id.tv_overzoom)
        tvOverZoom.setOnClickListener { onOverzoomTvHintClick(it) }
        locationSyncButton = findViewById(R.id.bt_location_sync)
        locationSyncButton.setOnClickListener { onLocateClick(it) }
        attributionContainer = findViewById(R.id.attribution_container)
        attributionContainer.setOnClickListener { onAttributionClick(it) }
        viewSwitcher = findViewById(R.id.view_switcher)
        btToggleOverlayOpacity = findViewById(R.id.bt_toggle_overlay_opacity)
        btCloseOverlayOpacity = findViewById(R.id.bt_close_overlay_opacity)
        seekbarOverlayOpacity = findViewById(R.id.seekbar_overlay_opacity)
        btToggleOverlayOpacity.setOnClickListener { onOverlayOpacityToggle(it) }
        btCloseOverlayOpacity.setOnClickListener { onOverlayClosed(it) }
        val valueMapper = WideSeekbar.FloatValueMapper()
        seekbarOverlayOpacity.setValueMapper(valueMapper)
        valueMapper.setValueChangeListener(object : WideSeekbar.ValueChangeListener<Float> {
            override fun onValueChanged(value: Float, fromUser: Boolean) {
                val tiledOverlay = mapView.tiledOverlay
                if (tiledOverlay != null) {
                    // opacity is kept between 10 and 100
                    val newOpacity = min(100.0f, max(10.0f, value))
                    if (tiledOverlay.getOpacity() != newOpacity) {
                        tiledOverlay.setOpacity(newOpacity)
                        Logger.i("newOpacity: $newOpacity")
                        mapView.redraw()
                        CoroutineScope(Dispatchers.IO).launch {
                            saveOverlayOpacity(tiledOverlay, newOpacity)
                        }
                    }
                }
            }
        })
        val tileMapView = mapView
        tileMapView.setKeepScreenOn(prefs.getBoolean("cb_keep_display_active", false))
        tileMapView.setTapZoomEnabled(prefs.getBoolean("cb_tap_zoom", true))
        tileMapView.setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", false))
        tileMapView.setFeature(16, prefs.getBoolean("cb_overzoom", true))
        tileMapView.setFeature(32, prefs.getBoolean("cb_dovl_on_zoom", true))
        tileMapView.setFeature(8, prefs.getBoolean("cb_map_pinch_rotate", true))
        // Track-up is on only for the exact value "track_up", which is also the default.
        trackUp = prefs.getString("pref_list_map_orientation", "track_up") == "track_up"
        val defaultUnits = getString(R.string.default_units)
        val units = prefs.getString("cb_units_list", defaultUnits) ?: defaultUnits
        // A non-numeric stored value is only logged, and the current distance unit stays
        // unchanged.
        try {
            UnitConversions.setDistanceUnit(units.toInt())
        } catch (e: NumberFormatException) {
            Logger.e(e)
        }
        try {
            val defaultCompassUnits = getString(R.string.default_compass_units)
            val compassUnits = prefs.getString("cb_units_compass_list", defaultCompassUnits) ?: defaultCompassUnits
            // Same for the compass unit: a bad value is logged and ignored.
            UnitConversions.setCompassUnit(compassUnits.toInt())
        } catch (e: NumberFormatException) {
            Logger.e(e)
        }
        // Unregistered in onDestroy; keep both calls paired.
        prefs.registerOnSharedPreferenceChangeListener(this)
        vibrator = getSystemService("vibrator") as Vibrator
        try {
            // Failing to start the service is logged and the map still opens.
            startService(Intent(this, TrackingService::class.java))
        } catch (e: Exception) {
            Logger.e(e)
        }
        registerNetworkCallback(connectivityManager)
        // Cleared in onDestroy so the manager stops calling back into a destroyed activity.
        layerManager.setLayerChangeListener(this)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        northUpButton = findViewById(R.id.bt_north_up)
        northUpButton.setOnClickListener { onNorthUpButtonClick(it) }
        val fragmentManager = supportFragmentManager
        navigationDrawerFragment = fragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment
        mapLegendFragment = fragmentManager.findFragmentById(R.id.map_legend) as MapLegendFragment
        drawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.drawer_scrim))
        val drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        val drawerListener = object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                drawerToggle.onDrawerSlide(drawerView, slideOffset)
            }

            override fun onDrawerOpened(drawerView: View) {
                drawerToggle.onDrawerOpened(drawerView)
            }

            override fun onDrawerClosed(drawerView: View) {
                drawerToggle.onDrawerClosed(drawerView)
            }

            override fun onDrawerStateChanged(newState: Int) {
                drawerToggle.onDrawerStateChanged(newState)
            }
        }
        // Every drawer event is forwarded to the toggle so its toolbar icon follows the drawer.
        // syncState then matches the icon to the drawer's current state.
        drawerLayout.setDrawerListener(drawerListener)
        drawerToggle.syncState()
        btInfo = findViewById(R.id.bt_info)
        btInfo.setOnClickListener { onInfoButtonClick(it) }
        progressContainer = findViewById(R.id.progress_container)
        progressBar = findViewById(R.id.progressbar)
        tvProgress = findViewById(R.id.tv_progress)
        overzoomHintShown = HintPrefs.isHintShown(this, "overzoom_hint")
        // On recreation a drawer that was left open is closed.
        if (savedInstanceState != null && drawerLayout.isDrawerOpen(5)) {
            drawerLayout.closeDrawer(5)
        }
        showErrorReport(errorReport)
        intentHandled = handleIntent(intent)
        // The block runs after onCreate returns, so the map view is not yet initialized while the
        // rest of onCreate runs. The layer is loaded off the main thread and initialize() runs
        // back on the main thread. If no layer comes back, the map stays uninitialized, but the
        // error report is still shown.
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.Default) {
                loadInitialLayer(layerId)
            }
            val layer = result.first
            if (layer != null) {
                onLayerLoaded(layer)
                // Clamps the saved zoom to the layer's range. For example, with min 2 and max 18,
                // a saved 20 becomes 18 and a saved 1 becomes 2.
                val startZoom = max(layer.getMinZoomLevel(), min(layer.getMaxZoomLevel(), zoom))
                mapView.initialize(
                    this@BaseMapActivity2,
                    cacheRoot,
                    layer,
                    this@BaseMapActivity2,
                    GeoCoords.fromE6(latE6),
                    GeoCoords.fromE6(lonE6),
                    startZoom
                )
            }
            showErrorReport(result.second)
        }
        setupMapContainer(rootView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // If reading the tracking state throws RemoteException, this stays true, so the record
        // item is still added, in the overflow.
        var addRecordItem = true
        try {
            // A missing tracking service counts as state 0.
            val trackingState = trackingService?.getTrackingState() ?: 0
            // When the record action takes the action-bar slot, addRecordItem is cleared so item
            // 35 is not added a second time below.
            if (showRecordAction && BitFlags.hasFlags(trackingState, 384)) {
                menu.add(0, 35, 0, R.string.record).setIcon(R.drawable.ic_record).setShowAsAction(2)
                addRecordItem = false
            } else {
                menu.add(0, 2, 0, R.string.tracking).setIcon(TrackingIcons.getStatusIcon(trackingState)).setShowAsAction(2)
                addRecordItem = true
            }
            prepareOptionsMenu(menu, trackingState)
        } catch (e: RemoteException) {
            Logger.e(e)
        }
        menu.add(0, 1, 0, R.string.layers).setIcon(R.drawable.ic_layers).setShowAsAction(2)
        if (addRecordItem) {
            menu.add(0, 35, 0, R.string.record).setIcon(R.drawable.ic_record).setShowAsAction(1)
        }
        addDrawerMenuItem(menu).setShowAsAction(1)
        menu.add(0, 11, 0, R.string.search).setShowAsAction(0)
        menu.add(0, 39, 0, R.string.share).setShowAsAction(0)
        menu.add(0, 15, 0, R.string.goto_location).setShowAsAction(0)
        menu.add(0, 33, 0, R.string.measure).setShowAsAction(0)
        val toolsMenu = menu.addSubMenu(0, 17, 0, R.string.tools)
        if (toolsMenu != null) {
            toolsMenu.add(0, 18, 0, R.string.compass)
            toolsMenu.add(0, 19, 0, R.string.gps_status)
            toolsMenu.item.setShowAsAction(0)
        }
        menu.add(0, 38, 0, R.string.settings)
        val dataMenu = menu.addSubMenu(0, 320, 0, R.string.export)
        dataMenu.add(0, 321, 0, R.string.export)
        dataMenu.add(0, 323, 0, R.string.import_data)
        dataMenu.item.setShowAsAction(0)
        val menuExtensions = AppConfigProvider.getConfig(this).getMenuExtensions(this)
        if (menuExtensions != null) {
            val iterator = menuExtensions.iterator()
            if (iterator.hasNext()) {
                // entries of this list are not handled and fail here
                iterator.next()
                throw NullPointerException()
            }
        }
        menu.add(0, 37, 0, R.string.about)
        return true
    }

    override fun onDestroy() {
        destroyed = true
        layerManager.setLayerChangeListener(null)
        controlsHelper?.dispose()
        // Listeners are removed only if they were registered, and the flag is reset so this does
        // not run twice.
        if (legendRegistered) {
            val fragment = mapLegendFragment
            if (fragment != null) {
                routeManager.removeListener(fragment)
                trackManager.removeListener(fragment)
                waypointManager.removeListener(fragment)
                legendRegistered = false
            }
        }
        // Released before unregistering the network callback.
        mapView.release()
        unregisterNetworkCallback()
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        // The tile cache and storage are shut down only when the activity is really finishing, not
        // when it is recreated for a configuration change.
        if (isFinishing) {
            val appConfig = AppConfigProvider.getConfig(this)
            appConfig.getTileCacheManager(application).shutdown()
            AppStorage.cleanupOnExit(this)
        }
        activityTracker?.unregister(this)
        super.onDestroy()
    }
}
