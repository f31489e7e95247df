/*
 * Hosts the tiled map screen and connects its map view to a bound tracking service, the overlay
 * manager, the touch handler, dialogs, menus and incoming intents. onCreate reads the saved layer,
 * centre and zoom from the default preferences, builds the OverlayManager and MapTouchHandler, and
 * loads the start layer off the main thread before it initializes the map view with it. Work that
 * needs a positioned map is queued by runWhenReady and run in onViewAttached, which also marks the
 * activity initialized. onResume binds the tracking service and applies waypoint changes left in
 * WaypointRegistry; onPause unbinds and writes the map state back. The tracking listener feeds
 * locations, route points, navigation updates and state changes into the overlays and controls.
 * Subclasses provide updateOverlays, setupMapContainer and refreshMapState.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.view.WideSeekbar
import com.miberen.mapapp.wizard.WizardLauncher
import transitions.Animations
import navigation.RoutePoint
import P.ActivityResults
import app.geo.UnitConverter
import X.NavigationUpdateInfo
import navigation.toGeoLocation
import app.dialog2.ChoiceDialogFragment
import app.dialog2.DialogResultListener
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.HintPrefs
import app.dialog2.LayerIconDialogFragment
import app.dialog2.NameInputDialogFragment
import app.dialog2.UnitPickerDialog
import app.dialog2.ConfirmDialog
import dialog.HintDialogFragment
import dialogs.WaypointListDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.CacheDownloader
import app.routes.CachedMapRepository
import app.routes.FavoritesRepository
import app.routes.RouteStore
import app.routes.SearchManager
import app.routes.ShapesManager
import app.routes.TrackDatabase
import editing.MeasureCallback
import app.routes.WaypointDatabase
import app.waypoints.GeoObjectOverlay
import app.waypoints.MapOverlay
import app.waypoints.SearchResultsOverlay
import app.waypoints.UnitsOverlay
import app.waypoints.WaypointOverlay
import layers.ScalebarOverlay
import layers.TrackOverlay
import overlays.GeoPointOverlay
import layers.DistanceOverlay
import layers.LocationMarkerOverlay
import overlays.ZoomRange
import waypoints.BoundingBoxOverlay
import navigation.NavigableRoute
import app.navigation.overlay.NavigableRouteOverlay
import app.geocode.SearchResult
import app.geo.GeoUtils
import geo.Projection
import geo.ShareHelper
import app.geo.ActivityState
import app.geo.BitFlags
import app.geo.DialogHelper
import app.geo.ErrorFormatter
import app.geo.FileUtils
import app.geo.LocationUtil
import app.geo.Logger
import app.geo.LowPassFilter
import app.geo.ViewAnimator2
import model.HintHelper
import model.PrefUtils
import model.RoutePrefs
import model.ThreadPolicy
import util.ViewUtils
import res.AppStrings
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.NetworkInfo2
import sensors.RouteInfo
import sensors.RouteResponse
import sensors.Waypoint
import shared.SharedBools
import shared.SharedStrings
import theme.AnimRes
import theme.CommonStrings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * Base class to show a map.
 * */
abstract class BaseMapActivity2 : TrackingActivity(), TileMapViewCallback, MapEventHandler,
    WaypointListFragment.WaypointSelectionListener, TrackListFragment.TrackIdsListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.ConfirmListener,
    NameInputDialogFragment.NameResultListener,
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    ChoiceDialogFragment.ItemSelectListener,
    UnitPickerDialog.UnitPickerListener,
    DialogResultListener,
    MenuActionListener, IMapEventHandler, TiledMapLayer.LoadListener {

    /**
     * Static members are shared by every instance of the activity, so a layer state dispatched
     * from another screen survives until a map activity resumes.
     */
    companion object {
        /**
         * Request code of the unit picker that replaces one data field; onDialogResult reads the
         * field index from the "used_field" extra of the returned intent.
         */
        private const val DIALOG_REQUEST_CODE_DATAFIELD = 2310
        /**
         * Serves three roles at once: the id of the search menu item, the action stored in the
         * search dialog's arguments and the request code that onDialogResult matches to run the
         * search.
         */
        private const val DIALOG_REQUEST_CODE_LOCATION_SEARCH = 2317

        /**
         * Read and cleared by showPendingLayerDialog, which onResume calls only when
         * ActivityRegistry holds no pending message.
         */
        private var pendingLayerState: LayerState? = null

        /**
         * Stores a layer state that is applied by showPendingLayerDialog()
         * */
        fun dispatch(mapState: LayerState) {
            // A second dispatch before the next resume replaces the first state; only the last one
            // is applied.
            pendingLayerState = mapState
        }
    }

    /**
     * Map center and zoom level the map view is moved to.
     */
    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    /**
     * Pan directions for the D-pad keys; panMap turns each into a signed x or y offset.
     */
    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Keeps the map view informed about network availability.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        /**
         * A regained default network puts the map back online, and refresh lets it load the tiles
         * it skipped while offline.
         */
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.refresh()
        }

        /**
         * Only the offline flag is set here; tiles already on screen are kept and nothing is
         * redrawn.
         */
        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    /**
     * Parcelable description of a map layer: id, overlay flag, name, title and an optional bounding box.
     */
    class LayerState(
        val layerId: Long,
        private val overlay: Boolean,
        val layerName: String?,
        val layerTitle: String?,
        private var location: BoundingBox?,
    ) : Parcelable {

        /**
         * Reads the fields in exactly the order writeToParcel writes them: long, flag byte, two
         * strings, bounding box. A change to one of the two must be mirrored in the other.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(BoundingBox::class.java.classLoader)
        )

        /**
         * Null when the layer has no bounding box; applyLayerState then switches the layer without
         * moving the map.
         */
        fun getLocation(): BoundingBox? = location

        /**
         * Returns the same overlay flag as isOverlay.
         */
        fun isEnabled() = overlay

        /** The flag create stores is the layer's overlay flag. */
        val isOverlay: Boolean get() = overlay

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(layerId)
            // The Boolean is stored as one byte, 1 or 0, and the parcel constructor reads any
            // non-zero byte back as true.
            dest.writeByte(if (overlay) 1 else 0)
            dest.writeString(layerName)
            dest.writeString(layerTitle)

            // A null bounding box is written as well, and readParcelable gives null back for it.
            dest.writeParcelable(location, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LayerState> {
                override fun createFromParcel(parcel: Parcel): LayerState {
                    return LayerState(parcel)
                }

                override fun newArray(size: Int): Array<LayerState?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Builds the state from a downloader layer entry; the title is the layer_title_format
             * string filled with the layer's label.
             */
            fun create(ctx: Context, layerInfo: CacheDownloader.LayerInfo): LayerState {
                return LayerState(
                    layerInfo.id,
                    layerInfo.isOverlay,
                    layerInfo.label,
                    ctx.getString(R.string.layer_title_format, layerInfo.label),
                    layerInfo.boundingBox
                )
            }
        }
    }

    /**
     * Set first in onDestroy; showTutorial checks it so a delayed tutorial is not added to a
     * destroyed activity.
     */
    private var destroyed = false
    private var busy = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Taken from the "recovery_mode" extra of the start intent, false when the extra is missing.
     */
    private var recoveryMode = false
    /**
     * Result of handling the start intent in onCreate; true when one of handleIntent's cases
     * consumed it.
     */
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
    private var headerText: TextView? = null
    private var infoText: TextView? = null
    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    private var bottomBar: View? = null
    private var footerText: TextView? = null
    private lateinit var northUpButton: NorthUpButton
    private lateinit var btInfo: View
    private var navigationDrawerFragment: NavigationDrawerFragment? = null
    private var legendFragment: MapLegendFragment? = null
    private var panelOpen = false
    private var lifecycleHelper: LifecycleHelper? = null
    /**
     * Computed on first use from the screen's smallest width; it picks the tablet path of the
     * scale bar offset.
     */
    private val isTablet: Boolean by lazy { ScreenUtils.hasSW600dp(this) }
    /**
     * Makes the first auto-centred fix that is not a locate-me request zoom to at least level 12,
     * once per activity instance.
     */
    private var centeredOnFirstFix = false
    lateinit var rootView: RelativeLayout
    /**
     * Set after the accuracy-based zoom-to-fit of a locate-me fix has run, so that zoom happens at
     * most once per activity instance.
     */
    private var zoomedToFit = false
    lateinit var mapView: ScreenTileMapView2
    private var lastLocation: Location? = null
    lateinit var zoomControls: SMZoomControls
    private var hasTrackingSession = false
    /**
     * Runnable handed over by closeDrawerThen; onDrawerClosed takes it, clears the field and runs
     * it, so it runs at most once.
     */
    private var pendingDrawerAction: Runnable? = null
    /**
     * First back press with tracking stopped only sets this and shows a toast; a second one exits.
     * onResume clears it.
     */
    private var exitPending = false
    /**
     * True after hideDatafieldContainer hid visible data fields; hideDatafields shows them again
     * only while this is set.
     */
    private var datafieldHidden = false
    private var overlayView: View? = null
    private var suspendedOverlay: MapOverlay? = null
    /**
     * Id of the current base layer, taken from the layer's expirationMillis; savePreferences
     * writes it as "map.layer.id".
     */
    protected var currentLayerId: Long = 0L
    /**
     * Time of the previous D-pad pan; panMap compares the gap against 500 ms to choose the pan
     * step.
     */
    private var lastRequestTime: Long = 0
    /**
     * True until the over-zoom hint has been shown; while true, onOverzoomChanged may show the
     * over-zoom snackbar.
     */
    private var alwaysShowScale = false
    private var datafieldContainer: OnMapDatafieldContainer? = null
    /**
     * Highest over-zoom step a snackbar has been shown for; only a higher step can show the next
     * one.
     */
    private var autoZoomLevel = 0
    private lateinit var layerManager: CacheDownloader
    /**
     * Added to the scale bar's bottom offset on phones while the data fields are visible and
     * shown.
     */
    private var datafieldHeight = 0f
    private var overlayManager: OverlayManager? = null
    private var scalebarBaseOffset = 0f
    var actionModeController: ActionModeController? = null
        private set
    /**
     * Set at the end of onViewAttached; before that savePreferences leaves the saved centre, zoom
     * and scale untouched.
     */
    private var initialized = false
    /**
     * One of the two conditions of isTrackingAvailable, which decides whether menu item 35 stores
     * a waypoint at once.
     */
    private var isCenterLocked = false
    private var serviceBound = false
    // From a successful bindService until its unbind; serviceBound follows the connection.
    private var serviceBindRequested = false
    private lateinit var locationSyncButton: FadeButton
    private var lastUpdateTime: Long = 0
    private var paused = false
    /**
     * Both are carried across recreation under "bkey.prev.layer.id"; -1 means no value to save.
     */
    private var pendingRestore = false
    private var pendingId = -1L
    /**
     * Maps a preference key to its per-mode variant, as applyDatafieldVisibility does for
     * "cb.df.record".
     */
    private val datafieldKeys = ModeKeyResolver()
    /**
     * Runnables queued by runWhenReady before the map has a valid centre; onViewAttached runs them
     * in order and empties the list.
     */
    private val pendingRunnables = ArrayList<Runnable>()
    /**
     * While true, each location fix moves the map centre to the fix and hides the location sync
     * button.
     */
    private var autoCenter = true
    /**
     * Loaded from "pref_list_map_orientation"; while true and auto-centring, the map turns with
     * the GPS-derived heading.
     */
    private var trackUp = true
    private val useHeadingFilter: Boolean = true
    /**
     * Smooths the GPS azimuth over its window of 5 before the map is rotated, so single noisy
     * headings do not swing the map.
     */
    private val lowPassFilter = LowPassFilter(5)
    private val mapStateHelper: MapStateHelper by lazy { MapStateHelper(this) }
    private val bboxRect = RectF()
    private val clipRect = Rect()
    private val waypointManager: WaypointDatabase by lazy { WaypointDatabase.getInstance(this) }
    private val trackManager: TrackDatabase by lazy { TrackDatabase.getInstance(this) }
    private val routeManager: RouteStore by lazy { RouteStore.getInstance(this) }
    private val overlayStates = HashMap<Any, Any>()
    /**
     * Gate of runWhenReady: false until onViewAttached, so intent actions wait for an initialized
     * map.
     */
    private var hasValidCenter = false
    /**
     * Decides whether the locate request only re-enables auto-centring; it is saved and restored
     * with the instance state.
     */
    private var datafieldShowing = false
    private var following = false
    /**
     * Time of the last over-zoom snackbar; another is shown no sooner than 15 000 ms later.
     */
    private var lastOverZoomTime = 0L
    private var baseScale = 0f
    var gestureHandler: MapTouchHandler? = null
        private set
    /** The route navigated that the map shows (showNavigationRoute). */
    private var shownNavigationRoute: NavigableRoute? = null
    private val mapCallbacks = ArrayList<Any>()
    private var firstResume = true
    protected val settings: MapAppSettings by lazy { MapAppSettings(this) }

    private var stateRestored = false
    /**
     * Tracked by setControlsVisible; hideMapOverlayIfShown hides the zoom controls only while this
     * and autoHideControls are true.
     */
    private var controlsVisible = false
    private var northUpButtonHidden = false
    private var previousLayerId = -1L
    private var autoHideControls = true
    private val fixedLayout = false
    /**
     * Chooses the layout with the toolbar at the bottom; a change of "map_tb_bottom" recreates the
     * activity.
     */
    private var toolbarAtBottom = false
    protected var bannerController: AdsController? = null

    /**
     * True while the legend fragment is registered with the route, track and waypoint stores, so
     * onDestroy removes it just once.
     */
    private var legendRegistered = false
    private var activityTracker: ActivityTracker? = null
    private lateinit var zoomControlsContainer: View
    private var selectedMapItem: MapItem? = null
    /**
     * Read once in onCreate from HintPrefs; alwaysShowScale starts as its negation.
     */
    private var overzoomHintShown = false
    private var controlsHelper: MapControlsHelper? = null
    private lateinit var activityHelper: MapActivityHelper
    private var activityStarted = false
    /**
     * With a recording state, makes onCreateOptionsMenu show the add-waypoint action in place of
     * the tracking menu item.
     */
    private var showRecordAction = false
    private val screenConfig: MapScreenConfig by lazy { MapScreenConfig(this) }
    private val dragBtns by lazy { MapDragButtons(this, mapView) }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The binder stays set when onPause unbinds, so only this map's first connection finds none.
            val firstConnection = trackingService == null
            // The binder is cast to the service's own binder type; registering the listener is
            // what routes later location and state events into this activity.
            trackingService = binder as TrackingService.TrackingBinder
            try {
                trackingService?.addListener(trackingListener)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
            // Marked bound before the status refresh, because showTrackingHintIfIdle below
            // requires serviceBound.
            serviceBound = true
            refreshTrackingStatus()
            // a map that attached its view before its first connection shows its hint now
            if (firstConnection) showTrackingHintIfIdle()
        }

        // Runs when the connection to the service is lost, not on unbindService; the listener
        // removal may fail because the service is gone, so the exception is only logged.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                trackingService?.removeListener(trackingListener)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
            trackingService = null
            serviceBound = false
        }
    }

    /**
     * The service calls these methods; each hands the event on to overlays, controls or the
     * gesture handler of this activity.
     */
    private val trackingListener = object : ITrackingListener.Stub() {
        override fun onLocationChanged(location: Location?, info: NetworkInfo2?) {
            // A live fix is treated as a locate-me fix without forcing the overlay update;
            // onLocationReceived below passes the opposite flags.
            updateLocationAndOverlays(location, info, false, true)
        }

        override fun onRoutePointAdded(newRoutePoint: RoutePoint) {
            // Each recorded point is appended to the live track on the overlays in the map's own
            // location type.
            getOverlayController()?.addRoutePoint(newRoutePoint.toGeoLocation())
        }

        override fun onNavigationUpdate(navigationUpdateInfo: NavigationUpdateInfo) {
            val activity = this@BaseMapActivity2
            // Navigation updates that arrive after the activity is finishing or gone are dropped.
            if (ActivityState.isAlive(activity)) {
                getOverlayController()?.onNavigationUpdate(navigationUpdateInfo)
                gestureHandler?.onNavigationUpdate(activity, navigationUpdateInfo)
            }
        }

        override fun onTrackSaved(trackId: Long) {
            // With no preference stored, the saved track is drawn on the map; values other than
            // the two listed do nothing.
            when (preferences.getString("pkey_wf_track_save", "pref_wf_show_on_map")) {
                "pref_wf_show_details" -> {
                    val intent = Intent(this@BaseMapActivity2, TrackDetailsFragmentActivity::class.java)
                    intent.putExtra("trackId", trackId)
                    this@BaseMapActivity2.startActivity(intent)
                }
                "pref_wf_show_on_map" -> displayTracks(longArrayOf(trackId), true)
            }
        }

        override fun onStateChanged(state: Int, previousState: Int) {
            runOnUiThread {
                // Posted to the UI thread because the status update changes views and invalidates
                // the options menu.
                updateTrackingStatus(state, previousState)
                // the 128 flag has just been raised
                if (!BitFlags.isSet(previousState, TrackingService.STATE_RECORDING) && BitFlags.isSet(state, TrackingService.STATE_RECORDING)) {
                    onStateFlagSet()
                }
            }
        }

        override fun onLocationReceived(loc: Location, info: NetworkInfo2?, z1: Boolean) {
            // The third argument is passed on as forceUpdate and locateMe stays false, so no
            // zoom-to-fit happens for these fixes.
            updateLocationAndOverlays(loc, info, z1)
        }
    }

    private val favoritesRepositoryLazy = lazy { FavoritesRepository.get(applicationContext) }

    /**
     * Opened on first use only; menu item 160914 reads a waypoint from it.
     */
    private val waypointDatabaseLazy = lazy { WaypointDatabase.get(applicationContext) }

    /**
     * Starts a waypoint action mode with the ids when none is active, otherwise adds them to the
     * active one.
     */
    private fun showWaypointsInActionMode(wpIDs: LongArray) {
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

    /**
     * An id in the intent wins and is removed from it, so a later read falls back to the saved id.
     * With no extra and no saved id, -1 is raised to 0.
     */
    private fun getLayerId(preferences: SharedPreferences, intent: Intent?): Long {
        if (intent != null && intent.hasExtra("layerId")) {
            val layerId = intent.getLongExtra("layerId", 0L)
            intent.removeExtra("layerId")
            return layerId
        }
        return Math.max(0L, preferences.getLong("map.layer.id", -1L))
    }

    /**
     * Uses only the first two points; handleIntent queues this only for lists with at least two
     * entries.
     */
    private fun showDistanceInActionMode(list: ArrayList<GeoPoint>) {
        actionModeController?.showDistance(list[0], list[1])
    }

    /**
     * Called from onPause. Latitude and longitude are stored as micro-degrees, so 48.5° becomes
     * 48500000; the zoom, scale and centre are written only once the map is initialized, so a
     * half-built map does not overwrite the saved view.
     */
    private fun savePreferences() {
        val prefs = preferences
        val editor = prefs.edit()
        if (initialized) {
            val center = mapView.getMapCenter()
            editor.putInt("map.lat", GeoPoint.toMicroDegrees(center.latitude))
            editor.putInt("map.lon", GeoPoint.toMicroDegrees(center.longitude))
            editor.putInt("map.zoom", mapView.zoomLevel)
            editor.putFloat("map.scale", mapView.baseScale)
        }
        // The layer id is written in every case, even before initialization, so getLayerId finds
        // it on the next start.
        editor.putLong("map.layer.id", currentLayerId)
        val tiledOverlay = mapView.tiledOverlay
        if (tiledOverlay != null) {
            // Only the current tiled overlay is stored, as a one-element list; onViewAttached
            // restores the first id of this list.
            PrefUtils.putLongList(editor, "map.tiledoverlays.ids", listOf(tiledOverlay.expirationMillis))
        } else {
            editor.remove("map.tiledoverlays.ids")
        }
        // An empty or missing set removes the key, so onViewAttached enables nothing on the next
        // start.
        val visibleOverlayIds = overlayManager?.getVisibleOverlayIds()
        if (!visibleOverlayIds.isNullOrEmpty()) {
            PrefUtils.putIdList(editor, "map.vis.overlays.ids", visibleOverlayIds)
        } else {
            editor.remove("map.vis.overlays.ids")
        }
        // Start counter: a missing value counts as 1, so the first save writes 2.
        editor.putInt("scount", prefs.getInt("scount", 1) + 1)
        editor.apply()
    }

    /**
     * The new waypoint gets the next free name built from the default waypoint name, the map
     * centre, the current time and the orange waypoint icon.
     */
    fun addWaypointAtMapCenter() {
        val manager = waypointManager
        val center = mapView.getMapCenter()
        val time = System.currentTimeMillis()
        val baseName = getString(AppStrings.waypointDefaultName)
        val name = manager.getNextWaypointName(baseName)
        val waypoint = Waypoint(name, center.latitude, center.longitude, time)
        waypoint.setIconId(WaypointIcons.Style.WAYPOINT_ORANGE.iconId)

        // Stores the waypoint, adds it to the waypoint overlay so it is drawn without a reload,
        // redraws and confirms with a toast.
        fun storeWaypoint() {
            manager.addWaypoint(waypoint)
            // overlay 2 is the waypoint overlay
            val overlay = overlayManager?.getOverlay(2) as WaypointOverlay?
            overlay?.add(waypoint)
            mapView.invalidateMap()
            Toast.makeText(this, getString(AppStrings.waypointSaved, waypoint.name), Toast.LENGTH_SHORT).show()
        }

        if (!ThreadPolicy.useBackgroundThread(this)) {
            storeWaypoint()
        } else {
            // Launching on the main dispatcher defers the store to a later main-loop pass; the
            // work still runs on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                storeWaypoint()
            }
        }
    }

    /**
     * The callback is kept so unregisterNetworkCallback in onDestroy can remove the same instance.
     */
    private fun registerNetworkCallback(manager: ConnectivityManager) {
        val callback = NetworkStateCallback()
        manager.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    /**
     * Without a service the state is taken as 0. Because the previous state is passed as 0, any
     * non-zero state also invalidates the options menu.
     */
    private fun refreshTrackingStatus() {
        try {
            val service = trackingService
            updateTrackingStatus(service?.getTrackingState() ?: 0, 0)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    private fun unbindTrackingService() {
        // The flags are cleared only when unbinding succeeds. After a RemoteException they stay
        // true.
        if (serviceBindRequested) {
            try {
                trackingService?.removeListener(trackingListener)
                unbindService(serviceConnection)
                serviceBindRequested = false
                serviceBound = false
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Shows a progress fragment, saves on the IO dispatcher and then hides it;
     * WaypointRegistry.selectedItem must hold a RouteResponse or the cast throws.
     */
    private fun saveRoute(route: RouteInfo, finishRouteEdit: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            showProgressFragment(getString(SharedStrings.pleaseWait))
            val result = withContext(Dispatchers.IO) {
                routeManager.saveRoute(route, WaypointRegistry.selectedItem as RouteResponse)
            }
            dismissProgressFragment()
            if (finishRouteEdit) {
                // The route is saved, so the editor ends without asking to save it again.
                gestureHandler?.getRouteController()?.finishWithoutSave()
            }
            // The ids in the second part of the save result are shown on the route overlay when
            // the route preference asks for it.
            if (RoutePrefs.showAfterSave(this@BaseMapActivity2)) {
                showRoute(this@BaseMapActivity2, result.second)
            }
        }
    }

    /**
     * Returns true when the key mapped to an action, false so onKeyDown passes the key to the
     * superclass.
     */
    private fun handleKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_C -> if (!autoCenter) setAutoCenter(true)
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_R -> super.showDatafieldSettings()
            KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_N -> TrackingActions.showLocation(this, trackingService)
            KeyEvent.KEYCODE_T -> toggleRecording()
            // Minus-type keys zoom out, plus-type keys zoom in, with no focus point given to the
            // map view.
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
        TrackingActions.showLocation(this, trackingService)
    }

    private fun maskedBitsDiffer(first: Int, second: Int, mask: Int): Boolean {
        return (first and mask) != (second and mask)
    }

    /**
     * The offset comes from MapLayout, which takes the map view and the tablet flag into account.
     */
    private fun updateScalebarOffset() {
        val offset = MapLayout.getScalebarOffset(this, mapView, isTablet)
        // overlay 25 is the scale bar
        overlayManager?.setOverlayOffset(25, offset)
    }

    private fun showNorthUpHint() {
        HintHelper.showHint(this, northUpButton)
    }

    /**
     * Applies a dispatched or confirmed layer state: a base layer is switched only when it differs
     * from the current one, an overlay layer is always set; unknown ids change nothing.
     */
    private fun applyLayerState(state: LayerState) {
        val layers = CacheDownloader.getInstance(this)
        if (!state.isOverlay) {
            val tiledMapLayer = mapView.tiledMapLayer
            if (tiledMapLayer == null || tiledMapLayer.expirationMillis != state.layerId) {
                val layer = layers.getTiledMapLayerById(this, state.layerId)
                if (layer != null) {
                    switchTiledMapLayer(layer, false)
                }
            }
        } else {
            val layer = layers.getTiledMapLayerById(this, state.layerId)
            if (layer != null) {
                switchTiledOverlay(layer)
            }
        }
        // A state with a bounding box moves the map there, one level closer than the fitting
        // level; a fit level of 10 gives zoom 11.
        val bbox = state.getLocation()
        if (bbox != null) {
            val zoom = mapView.getZoomLevelForBBox(bbox)
            mapView.setMapCenter(bbox.getCenter())
            mapView.zoomToLevel(zoom + 1)
        }
        mapView.invalidateMap()
    }

    /**
     * Removes the callback registered in onCreate; without one nothing is done.
     */
    private fun unregisterNetworkCallback() {
        val callback = networkCallback
        if (callback != null) {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback)
        }
    }

    /**
     * Turns a show request into a hide when the mode's "cb.df.record" preference is false; the
     * stored default is true.
     */
    private fun applyDatafieldVisibility(fieldId: Int, visible: Boolean, mode: ModeKeyResolver.MapMode) {
        var show = visible
        if (show) {
            val key = datafieldKeys.getModeKey(mode, "cb.df.record")
            if (preferences.getBoolean(key, true)) {
                showDatafields(mode)
            } else {
                show = false
            }
        }
        setDatafieldsVisible(show)
    }

    /**
     * Does nothing until the scale bar overlay exists. On phones the offset is the default plus
     * the data field height while they are shown plus the base offset; on tablets MapLayout's
     * offset is used unless the fixedScalebar resource is true.
     */
    private fun updateScalebarPosition() {
        if (overlayManager != null && overlayManager?.isOverlayReady(25) == true) {
            val scalebar = overlayManager?.getOverlay(25) as ScalebarOverlay
            val container = datafieldContainer
            val datafieldsShown = container != null && container.isVisibleAndShown()
            val changed = if (!isTablet) {
                scalebar.setBottomOffset(scalebar.getDefaultOffset() + (if (datafieldsShown) datafieldHeight else 0f) + scalebarBaseOffset)
            } else {
                // With a fixed scale bar the && stops before setBottomOffset, so the offset is
                // left and changed is false.
                !resources.getBoolean(SharedBools.fixedScalebar) &&
                    scalebar.setBottomOffset(MapLayout.getScalebarOffset(this, mapView, isTablet))
            }
            // setBottomOffset reports whether the offset changed; the map is redrawn only then.
            if (changed) {
                mapView.invalidateMap()
            }
        }
    }

    /**
     * The button is hidden when the flags hold any bit of 7808 and shown otherwise; a button in
     * INVISIBLE state is left as it is.
     */
    private fun updateInfoButtonVisibility(flags: Int) {
        val hide = BitFlags.containsAny(flags, 7808)
        if (hide && btInfo.visibility == View.VISIBLE) {
            btInfo.visibility = View.GONE
            return
        }
        if (!hide && btInfo.visibility == View.GONE) {
            btInfo.visibility = View.VISIBLE
        }
    }

    /**
     * Called both from the first service connection and from onViewAttached; only the later of the
     * two meets all conditions, so the hint waits for both. It shows only in tracking state 0,
     * after 1500 ms.
     */
    private fun showTrackingHintIfIdle() {
        if (resources.getBoolean(AppBools.showTrackingHint) && serviceBound && initialized && trackingService != null) {
            val service = trackingService
            if (service != null && service.getTrackingState() == 0) {
                rootView.postDelayed({
                    TrackingHint.show(this, ActivityRegistry.getConfig(this).getHintId())
                }, 1500L)
            }
        }
    }

    private fun hideLocationSyncButton() {
        hideView(locationSyncButton)
    }

    /**
     * Overlays get every update first. A locate-me fix with accuracy may zoom the map once to a
     * square twice the accuracy wide, so 25 m accuracy asks for a 50 m box.
     */
    private fun updateLocationAndOverlays(
        location: Location?,
        headingInfo: NetworkInfo2?,
        forceUpdate: Boolean = false,
        locateMe: Boolean = false
    ) {
        if (isFinishing) return
        overlayManager?.onLocationUpdate(location, headingInfo, forceUpdate)
        if (location != null) {
            lastLocation = location
            // The zoom-to-fit needs the locate-me preference, auto-centring, an accuracy value and
            // a laid-out map; width 0 means the view has no size yet.
            if (locateMe && preferences.getString("pkey_wf_locate_me", "pref_wf_do_nothing") == "pref_wf_zoom_to_fit" &&
                !zoomedToFit && autoCenter && location.hasAccuracy() && mapView.width > 0
            ) {
                val diameter = location.accuracy * 2
                val zoom = mapView.getZoomLevelForSize(diameter, diameter)
                if (mapView.zoomLevel != zoom) {
                    zoomToLevel(zoom)
                    zoomedToFit = true
                }
            }
            if (autoCenter) {
                // Only a heading derived from successive GPS fixes turns the map; other heading
                // sources leave the rotation.
                if (trackUp && headingInfo != null && headingInfo.source == NetworkInfo2.OrientationSource.GPS_DELTA) {
                    val heading = if (useHeadingFilter) lowPassFilter.update(headingInfo.azimuth) else headingInfo.azimuth
                    mapView.setMapRotation(heading, false)
                }
                mapView.setMapCenter(location)
                // The first centred fix that is not a locate-me fix brings a far-out map in to
                // level 12; later fixes keep the user's zoom.
                if (!locateMe && !centeredOnFirstFix) {
                    if (mapView.zoomLevel < 12) {
                        zoomToLevel(12)
                    }
                    centeredOnFirstFix = true
                }
                mapView.postInvalidate()
                hideLocationSyncButton()
                // Returns after invalidating so the sync button stays hidden while the map follows
                // the position.
                return
            }
            // The map is not following, so the sync button is offered to re-centre it.
            enableTrackingServiceActionButtons()
        } else if (headingInfo == null) {
            return
        }
        mapView.postInvalidate()
    }

    /**
     * Wraps the results so they can be queued until the map is ready.
     */
    private fun createSearchResultsRunnable(searchResults: List<SearchResult>): Runnable {
        return Runnable { showSearchResults(searchResults) }
    }

    private fun enableTrackingServiceActionButtons() {
        showViewOnUiThread(locationSyncButton)
    }

    /**
     * While the data fields are showing, the request only turns auto-centring back on; otherwise
     * the tracking action runs with its permission checks.
     */
    private fun handleLocateRequest() {
        if (!datafieldShowing) {
            TrackingPermissionHelper.handleTrackingAction(this, trackingService)
        } else {
            setAutoCenter(true)
        }
    }

    /**
     * Puts the location marker overlay at the point, centres the map, sets the zoom (12 by
     * default) and opens the point's bottom sheet.
     */
    private fun showMapLocationMarker(
        gp: GeoPoint3,
        label: String = getString(R.string.map_location),
        zoom: Int = 12
    ) {
        val point = GeoPoint(gp)
        val locationOverlay = overlayManager?.getOverlay(1) as LocationMarkerOverlay?
        locationOverlay?.position = point
        val view = mapView
        view.setMapCenter(gp)
        view.setZoomLevel(zoom)
        view.invalidate()
        gestureHandler?.showGeoPointSheet(point)
    }

    /**
     * Wraps the list so it can be queued until the map is ready.
     */
    private fun createWaypointsRunnable(wPoints: List<Any>): Runnable {
        return Runnable { showWaypointsAndFit(wPoints) }
    }

    private fun panMap(direction: Direction) {
        val timeNow = System.currentTimeMillis()
        // presses more than 500 ms apart pan by a quarter of the view, quicker repeats by a sixteenth
        val intermediate = (timeNow - lastRequestTime) > 500
        // On a 1080-pixel-wide map a slow press pans 270 pixels and a quick repeat 67.5 pixels.
        val ratio = if (intermediate) 4f else 16f

        val dx = when (direction) {
            Direction.LEFT -> -mapView.width / ratio
            Direction.RIGHT -> mapView.width / ratio
            else -> 0f
        }
        val dy = when (direction) {
            Direction.UP -> -mapView.height / ratio
            Direction.DOWN -> mapView.height / ratio
            else -> 0f
        }
        // The intermediate flag goes to panBy for slow presses; quick repeats invalidate the view
        // directly.
        mapView.panBy(dx, dy, intermediate)
        if (!intermediate) {
            mapView.invalidate()
        }
        lastRequestTime = timeNow
    }

    /**
     * Queued form of showing waypoint markers with zoom-to-fit.
     */
    private fun createWaypointIdsRunnable(ids: LongArray): Runnable {
        return Runnable { showWaypointMarkersIfNotEmpty(ids, true) }
    }

    /**
     * Shows the overlay opacity control for a layer of type BaseLayerAndOverlay or hides it
     * otherwise.
     */
    private fun updateOverlayVisibility(layer: TiledMapLayer?) {
        val v: View
        // Only a layer that is base and overlay in one gets the seekbar label and value set before
        // the switcher is shown.
        if (layer != null && layer.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay) {
            overlayOpacitySeekbarSetup(layer)
            v = viewSwitcher
        } else {
            v = viewSwitcher
        }
        v.visibility = if (layer != null && layer.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay) View.VISIBLE else View.GONE
    }

    /**
     * The value mapper must be the PercentValueMapper set in onCreate, or the cast throws.
     */
    private fun overlayOpacitySeekbarSetup(layer: TiledMapLayer) {
        seekbarOverlayOpacity.setLabel(layer.getLabel(this))
        (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).value =
            layer.opacity
    }

    /**
     * Removes only the first fragment found, checking the tags in the given order, and reports
     * whether one was removed; back presses clear the fragments one per press.
     */
    private fun removeFragmentByTags(vararg tags: String): Boolean {
        for (t in tags) {
            val f = supportFragmentManager.findFragmentByTag(t)
            if (f != null) {
                supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                                AnimRes.enter,
                                AnimRes.exit
                        ).remove(f).commit()
                return true
            }
        }
        return false
    }

    /**
     * Empty arrays and a missing overlay manager do nothing. Markers are added on the default
     * dispatcher, which returns their bounding box.
     */
    private fun showWaypointMarkers(ids: LongArray, zoom: Boolean) {
        if (ids.isEmpty()) {
            return
        }
        val manager = overlayManager ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val bbox: BoundingBox? = withContext(Dispatchers.Default) {
                manager.addWaypoints(this@BaseMapActivity2, ids, zoom)
            }
            if (!ActivityState.isAlive(this@BaseMapActivity2)) {
                return@launch
            }
            // A zoom offset of -1 makes computeCenterAndZoom choose one level below the fitting
            // level, leaving a margin around the markers.
            if (zoom && bbox != null) {
                zoomToBbox(bbox, -1)
            }
            mapView.invalidate()
        }
    }

    /**
     * Requires the centre lock and any bit of 384 in the service flags; a missing service counts
     * as flags 0.
     */
    private fun isTrackingAvailable(): Boolean {
        return isCenterLocked && BitFlags.isSet(trackingService?.flags ?: 0, 384)
    }

    /**
     * No service, or a failing call, counts as stopped; otherwise only flags equal to 0 mean
     * stopped.
     */
    private fun isTrackingStopped(): Boolean {
        if (trackingService != null) {
            try {
                return trackingService?.flags == 0
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
        }
        return true
    }

    private fun onLocateClick(view: View) {
        handleLocateRequest()
    }

    private fun zoomToItems(ids: LongArray) {
        val manager = overlayManager ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val bbox: BoundingBox? = withContext(Dispatchers.Default) {
                manager.getBoundingBox(ids)
            }
            if (ActivityState.isAlive(this@BaseMapActivity2)) {
                if (bbox != null) {
                    zoomToBbox(bbox, -1)
                }
                if (ids.size == 1) {
                    val service = trackingService
                    if (service != null) {
                        // a single item is only selected while none of these tracking states is active
                        if (!BitFlags.isSet(service.flags, 3168)) {
                            gestureHandler?.showFeatureSheet(ids.first())
                        }
                    }
                } else {
                    gestureHandler?.dismissBottomSheet()
                }
            }
        }
    }

    private fun showWaypointMarkersIfNotEmpty(ids: LongArray?, zoom: Boolean) {
        if (ids != null && ids.isNotEmpty()) {
            showWaypointMarkers(ids, zoom)
        }
    }

    /**
     * Visibility is checked on the calling thread and the attach is posted to the UI thread; a
     * visible view is left alone.
     */
    private fun showViewOnUiThread(view: View) {
        if (view.visibility != View.VISIBLE) {
            runOnUiThread {
                attachView(this, view)
            }
        }
    }

    /**
     * Runs at once when the map has a valid centre, otherwise queues for onViewAttached.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (hasValidCenter) {
            runnable.run()
        } else {
            pendingRunnables.add(runnable)
        }
    }

    /**
     * Shows the marker at the default label and zoom 12.
     */
    private fun showLocationMarkerAsync(gp: GeoPoint3) {
        showMapLocationMarker(gp)
    }


    private fun onTrackingStateChanged(i1: Int) {
        showTutorial(i1)
    }

    /**
     * Switches back to child 0 of the switcher, the side with the toggle button, and refreshes
     * that button's enabled state.
     */
    private fun onOverlayClosed(view: View) {
        viewSwitcher.displayedChild = 0
        enableOverlayControl()
        mapView.redraw()
    }

    /**
     * While the service flags hold any bit of 7808, the button toggles track-up; leaving track-up
     * resets the heading to north. Otherwise it resets the heading and fades the button out.
     */
    private fun onNorthUpButtonClick(view: View) {
        try {
            val service = trackingService
            if (service != null && BitFlags.isSet(service.flags, 7808)) {
                trackUp = !trackUp
                northUpButton.setNorthUpMode(!trackUp)
                if (!trackUp) {
                    mapView.setHeading(0f, true)
                    mapView.redraw()
                }
            } else {
                mapView.setHeading(0f, true)
                mapView.redraw()
                ViewAnimator2.fadeOut(this, northUpButton)
            }

        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    /**
     * The right drawer holds the map legend, which onDrawerOpened refreshes.
     */
    private fun onMenuButtonClick(v: View) {
        drawerLayout.openDrawer(Gravity.RIGHT)
    }

    /**
     * Flips between child 0 and child 1; on child 1 the seekbar is loaded with the current
     * overlay's opacity before the switcher and legend are refreshed.
     */
    private fun onOverlayOpacityToggle(view: View) {
        viewSwitcher.displayedChild = if (viewSwitcher.displayedChild == 0) 1 else 0
        if (viewSwitcher.displayedChild == 1) {
            mapView.tiledOverlay?.also { layer ->
                (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).value =
                    layer.opacity
            }
            refreshTiledOverlayItem()
            mapView.redraw()

        }
    }

    /**
     * The zoom scale label opens the zoom fragment when clicked.
     */
    private fun onSyncButtonClick(v: View) {
        addZoomFragment()
    }

    /**
     * Shows the exit hint while HintDialogFragment says it is still due; afterwards the click
     * leaves over-zoom directly.
     */
    private fun onOverzoomTvHintClick(v: View) {
        if (HintDialogFragment.shouldShow(this, "overzoom_tv_hint")) {
            val hdf = HintDialogFragment()
            val b = Bundle()
            b.putString("title", getString(R.string.enhancedzoom_exit))
            b.putString("msg", getString(R.string.enhancedzoom_exit_hint))
            b.putString("pref_key", "overzoom_tv_hint")
            hdf.arguments = b
            DialogHelper.show(this, hdf)
        } else {
            mapView.resetOverZoom()
        }
    }

    private fun onAttributionClick(v: View) {
        if (attributionContainer.visibility == View.VISIBLE) {
            drawerLayout.openDrawer(Gravity.RIGHT)
        }
    }

    /**
     * Clearing alwaysShowScale stops further over-zoom snackbars from appearing.
     */
    private fun showOverzoomHint(v: View) {
        val hdf = HintDialogFragment().apply {
            arguments = Bundle().apply {
                putString("title", getString(R.string.overzoom_scale_hint_title))
                putString("msg", getString(R.string.enhancedzoom_exit_hint))
                putString("pref_key", "overzoom_hint")
            }
        }
        DialogHelper.show(this, hdf)
        alwaysShowScale = false
    }

    /**
     * Returns true when the intent was consumed. Launcher actions and a start location are read
     * from any intent; everything else needs ACTION_VIEW and a "com.miberen.view.what" extra. Work
     * that needs the map goes through runWhenReady.
     */
    private fun handleIntent(intent: Intent): Boolean {
        val extras: Bundle? = intent.extras
        // An "as_action" value other than the two below falls through to the ACTION_VIEW check.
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
            // A start location extra counts as handled even when it cannot be read.
            val center: GeoPoint? = extras.getParcelable("map_start_location")
            center?.let {
                runWhenReady(Runnable { showLocationMarkerAsync(it) })
            }

            return true
        }

        // from here on we only care about intent with ACTION_VIEW
        if (intent.action != Intent.ACTION_VIEW) return false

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
                // A missing or empty id array falls through to the final return false.
                if (trackIds?.isNotEmpty() == true) {
                    val centerMap = intent.getBooleanExtra("centerMapOnTrack", true)
                    runWhenReady(Runnable { showTracks(this, trackIds, centerMap) })
                    return true
                }
            }

            "com.miberen.view.track_segment" -> {
                val trackId = intent.getLongExtra("trackId", -1)
                val segmentIdx = intent.getIntExtra("track.segment", -1)
                // Incomplete extras are ignored but the intent still counts as handled.
                if (trackId != -1L && segmentIdx != -1) {
                    val centerMap = intent.getBooleanExtra("centerMapOnTrack", true)
                    runWhenReady(Runnable { showTrackSegment(this, trackId, segmentIdx, centerMap) })
                }
                return true
            }

            "com.miberen.view.searchresults" -> {
                val searchResults = intent.getParcelableArrayListExtra<SearchResult>("searchResults")
                if (searchResults?.isNotEmpty() == true) {
                    runWhenReady(createSearchResultsRunnable(searchResults))
                }
                return true
            }

            "com.miberen.view.wpoints_ids" -> {
                // Without the "wps_ids" extra the intent is not handled.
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
                // The what value came from the extras, so they are not null here and the !! holds.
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
                // As with the route cases, extras are non-null whenever a what value was found; -1
                // means no measurement id.
                val measureId = extras!!.getLong("measure_info_id", -1)
                if (measureId != -1L) {
                    runWhenReady(Runnable { showMeasurement(this, measureId) })
                }
                return true
            }

            "com.miberen.view.bbox" -> {
                if (extras!!.containsKey("bbox")) {
                    runWhenReady(Runnable { zoomToBboxFromExtras(extras, this) })
                }
                return true
            }

            "measure_wps" -> {
                if (intent.hasExtra("wps_ids")) {
                    val wpIds = intent.getLongArrayExtra("wps_ids")
                    if (wpIds != null) {
                        runWhenReady(Runnable { showWaypointsInActionMode(wpIds) })
                    }
                }

                return true
            }

            "calc_route" -> {
                // Distance mode needs two points; shorter lists are ignored but the intent is
                // still consumed.
                val routeParts = extras!!.getParcelableArrayList<GeoPoint>("agPoints")
                if (routeParts != null && routeParts.size >= 2) {
                    runWhenReady(Runnable { showDistanceInActionMode(routeParts) })
                }

                return true
            }

            "view_new_msgs" -> {
                // Runs immediately, without waiting for the map.
                MessageNotifier.getInstance(this).showNewMessages()
                return true
            }

            "bd_am" -> {
                runWhenReady(Runnable { restoreTrimBBoxState(intent) })
                return true
            }
        }
        return false
    }

    /**
     * Makes the view visible through ViewUtils; showViewOnUiThread calls it on the UI thread.
     */
    private fun attachView(activity: BaseMapActivity2, v: View) {
        ViewUtils.attach(activity, v)
    }

    /**
     * Starts locating the user's position.
     */
    private fun locateMe(activity: BaseMapActivity2) {
        // Passes the currently bound service, which may be null before the first connection.
        TrackingActions.startLocateMe(activity, activity.trackingService)
    }

    /**
     * Adds the zoom fragment unless the gesture handler hides the zoom slider.
     */
    private fun addZoomFragment(): Boolean {
        // Nothing is added while an edit or pick mode is active or before the handler exists. The
        // "zscl" tag keeps a second fragment from being added, and true is returned even then;
        // onDoubleTap removes it.
        val handler = gestureHandler
        if (handler != null && !handler.isAnyModeActive()) {
            val fm: FragmentManager = supportFragmentManager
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
        TrackingActions.startTrackRecord(activity, activity.trackingService)
    }

    /**
     * Show the requested tracks.
     */
    private fun showTracks(activity: BaseMapActivity2, trackIds: LongArray, centerMap: Boolean) {
        // Delegates to displayTracks, which loads the tracks off the main thread.
        activity.displayTracks(trackIds, centerMap)
    }

    private fun showTrackSegment(
        activity: BaseMapActivity2,
        trackId: Long,
        segmentIdx: Int,
        centerMap: Boolean
    ) {
        // Delegates to displayTrackSegment for the single segment index.
        activity.displayTrackSegment(trackId, segmentIdx, centerMap)
    }

    private fun showRoute(activity: BaseMapActivity2, routeIds: LongArray) {
        activity.displayRoutes(routeIds)
    }

    private fun editRoute(activity: BaseMapActivity2, routeIds: LongArray) {
        (activity.overlayManager)?.getOverlay(10)
        // Only the first id is edited; handleIntent queues this only for a non-empty array.
        activity.gestureHandler?.startRouteEditing(routeIds[0])
    }

    /**
     * Zoom to a bounding box.
     *
     * @param extras Bundle instance containing the parceled bounding box to zoom to and optionally the zoom level.
     * @param activity activity instance the zoom operation is done on.
     */
    private fun zoomToBboxFromExtras(extras: Bundle, activity: BaseMapActivity2) {
        // With a "zoom" extra the map is centred on the box at exactly that level; otherwise
        // zoomToBbox picks the fitting level.
        val bbox: BoundingBox? = extras.getParcelable("bbox")
        if (bbox != null) {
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

    /**
     * The shape is put on overlay 27 and the map fitted to its bounding box; any failure is
     * reported and shown as a toast, and an unknown shape id does nothing.
     */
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

                    shape.getBBox()?.let { activity.zoomToBbox(it) }
                    activity.mapView.refresh()
                }
        } catch (se: Exception) {
            Logger.report(se)
            Toast.makeText(activity, ErrorFormatter.message(se), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Switches to the cached map's base layer if another is shown, outlines its area on overlay 14
     * with its zoom range and opens the map at its lowest zoom level.
     */
    private fun showCachedLayer(activity: BaseMapActivity2, blkDlId: Long) {
        try {
            val blkDlInfo = CachedMapRepository.getInstance(activity).getCachedMap(blkDlId)
            if (blkDlInfo != null) {
                val layerId = blkDlInfo.getLayerId()
                if (layerId != activity.mapView.tiledMapLayer?.expirationMillis) {
                    activity.layerManager.getTiledMapLayer(activity, layerId)?.let {
                        activity.switchTiledMapLayer(it, false)
                    }
                }
                blkDlInfo.getBBox()?.also { bbox ->
                    (activity.overlayManager)?.getOverlay(14)?.let { ov ->
                        (ov as GeoPointOverlay).also {
                            it.setZoomRange(ZoomRange(blkDlInfo.getMinZoom(), blkDlInfo.getMaxZoom()))
                            it.setBBox(bbox)
                            // With levels 8 to 14 the label reads the map name, a line break, then
                            // the zoom-levels string followed by "8  - 14".
                            it.setLabel("${blkDlInfo.getName()}\n${activity.getString(StringIds2.zoom_levels)}: ${blkDlInfo.getMinZoom()}  - ${blkDlInfo.getMaxZoom()}")
                        }
                    }

                    activity.mapView.also { mapView ->
                        mapView.setMapCenter(bbox.getCenter())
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

    /**
     * Loads the measurement into an active measure handler, or starts measurement mode with it
     * when none is active.
     */
    private fun showMeasurement(activity: BaseMapActivity2, measureId: Long) {
        val handler = activity.gestureHandler?.getMeasureHandler()

        if (handler == null) {
            activity.gestureHandler?.startMeasurement(measureId)
        } else {
            handler.loadMeasurement(measureId)
        }
    }

    private fun refreshViews() {
        refreshTrackingStatus()
        updateMapViews()
    }

    /**
     * Same file for saving the map image (item 323) and for viewing or sharing it in
     * onActivityResultPrint.
     */
    private fun getPrintFile(): File {
        return FileUtils.getExportFile(this, "print.png")
    }

    /**
     * Updates zoom controls and labels, then may show one snackbar. With autoZoomLevel 0, step 1
     * shows it and records 1; step 1 again shows nothing; step 2 shows it once 15 s have passed.
     */
    override fun onOverzoomChanged(newOverzoom: Float) {
        onZoomLevelChanged(mapView.zoomLevel)
        val zoomLevel = mapView.overZoomStep
        updateZoomLabels(mapView.baseScale, zoomLevel)

        val now = System.currentTimeMillis()
        if (alwaysShowScale && zoomLevel > autoZoomLevel && now - lastOverZoomTime > 15000) {
            cancelPendingRequest()
            Snackbar.make(rootView, StringIds2.overzoom_message, Snackbar.LENGTH_LONG)
                .setAction(StringIds2.overzoom_action) { showOverzoomHint(it) }
                .show()

            lastOverZoomTime = now
            autoZoomLevel = zoomLevel
        }
    }

    override fun showNotImplemented(mode: Long) {
        onMultiChoiceResult(mode)
    }

    /** The route picked in the tracking menu's route list ("Start cached route") is followed, as the route list's "Follow route" does. */
    private fun onMultiChoiceResult(routeId: Long) {
        trackingService?.let { TrackingPermissionHelper.startTrackRecording(this, it, routeId) }
    }

    /**
     * Starts the trip master activity.
     */
    fun openTripMaster() {
        val intent = Intent(this, TripMasterActivity::class.java)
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
            // The distance overlay is reset only while overlay 11 is active.
            if (isOverlayReady(11)) {
                val distanceOverlay = getOverlay(11) as DistanceOverlay?
                distanceOverlay?.reset()
            }
        }

        // Reloads the base layer only; no zoom reset and no new centre.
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
        // Items that are not Parcelable are dropped before the results are put into the intent.
        val intent = Intent(this, SearchResultFragmentActivity2::class.java)
        intent.putExtra("title", title)
        if (location != null) {
            intent.putExtra("loc.prc", location)
        }
        intent.putParcelableArrayListExtra("results", ArrayList(results.filterIsInstance<android.os.Parcelable>()))
        startActivity(intent)
    }

    fun performActionIfAllowed() {
        if (isActionAllowed()) {
            performAction()
        }
    }

    /** The pending action is a licensed one, like route editing. */
    private fun isActionAllowed(): Boolean = pendingAction != null && AppStorageHelper.isLicensed(application)

    /** Runs the pending action once. */
    private fun performAction() {
        pendingAction?.run()
        pendingAction = null
    }

    /**
     * Handles only request 323. A RESULT_CANCELED choice opens the saved PNG through a chooser
     * with read permission granted; any other choice shares it with the app title and the
     * formatted map centre as text.
     */
    override fun onActivityResultPrint(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 323) {
            val uri: Uri = FileUtils.getContentUri(this, getPrintFile())
            if (resultCode == RESULT_CANCELED) {
                val intent = Intent(Intent.ACTION_VIEW)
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
                val coordFormat = CoordFormatFactory.createFromPrefs(this, preferences)

                val center = mapView.getMapCenter()
                val loc = "${getString(AppStrings.title)}, ${
                    coordFormat.formatLatLon(
                        center.latitude,
                        center.longitude
                    )
                }"
                ExportUtils.shareFileWithText(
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
     * Null when there is no lifecycle helper.
     */
    fun unbindLocator(): Unit? {
        return lifecycleHelper?.unbind(this)
    }

    /**
     * Matching is by identity: the base layer reloads the map, the tiled overlay only refreshes
     * it, and other layers are ignored.
     */
    override fun onLayerLoaded(tcInfo: TiledMapLayer, message: String?) {
        if (tcInfo === mapView.tiledMapLayer) {
            mapView.reload()
        } else {
            val tiledOverlay = mapView.tiledOverlay
            if (tiledOverlay != null && tiledOverlay === tcInfo) {
                mapView.refresh()
            }
        }
    }

    /**
     * Exceptions are reported so a resize never ends the activity.
     */
    protected open fun onMapSizeChanged(w: Int, h: Int) {
        try {
            updateScalebarPosition()
        } catch (iae: Exception) {
            Logger.report(iae)
        }
    }

    /**
     * Shows data fields again only after hideDatafieldContainer hid them and while the container
     * is not visible; updates restart before the flag is cleared.
     */
    fun hideDatafields() {
        if (!datafieldHidden) {
            return
        }

        if (datafieldContainer?.visibility == View.VISIBLE) {
            return
        }

        setDatafieldsVisible(true)

        datafieldContainer?.startUpdates()

        datafieldHidden = false
    }

    override fun onNameResult(requestCode: Int, name: String, extra: LongArray?, bundle: Bundle?) {
        // The name given to a measurement made on the map stores it (MeasureCallback).
        if (requestCode == MeasureCallback.ACTION_SAVE) {
            gestureHandler?.saveMeasurement(name)
            return
        }
        // Route names need the "routeInfoId" entry; other results without it are ignored.
        if (bundle == null || !bundle.containsKey("routeInfoId")) return

        val routeInfoId = bundle.getLong("routeInfoId")
        var routeInfo = gestureHandler?.getRouteInfo(routeInfoId)
        // The pending route (or a new RouteInfo for an unknown id) takes the entered name.
        routeInfo = routeInfo ?: RouteInfo(routeInfoId, name)
        routeInfo.name = name
        if (bundle.containsKey("desc")) {
            routeInfo.desc = bundle.getString("desc")
        }

        if (bundle.containsKey("parentFolderId")) {
            routeInfo.parentId = bundle.getLong("parentFolderId", -1)
        }

        // 2312 saves and keeps the route editor open, 2311 saves and ends editing; any other code
        // returns before the keyboard is hidden.
        when (requestCode) {
            2312 -> {
                saveRoute(routeInfo, false)
            }
            2311 -> {
                saveRoute(routeInfo, true)
            }
            else -> return
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    /**
     * Stores the value only; setZoomScale is what applies a scale to the map view.
     */
    fun setBaseScale(scale: Float) {
        baseScale = scale
    }


    /**
     * Only a button hidden by hideNorthUpButton is faded back in.
     */
    fun showNorthUpButtonIfHidden() {
        if (northUpButtonHidden) {
            if (northUpButton.visibility != View.VISIBLE) {
                ViewAnimator2.showWithFade(this, northUpButton)
                northUpButtonHidden = false
            }
        }
    }

    /**
     * Any heading other than 0 leaves north-up mode and fades the button in; heading 0 updates the
     * needle but leaves the button's visibility.
     */
    override fun onHeadingChanged(heading: Float) {
        if (heading != 0f) northUpButton.setNorthUpMode(false)

        northUpButton.setHeading(heading)
        northUpButton.postInvalidate()

        if (heading != 0f && northUpButton.visibility != View.VISIBLE) {
            runOnUiThread {
                ViewAnimator2.showWithFade(this, northUpButton)
            }

        }
    }


    fun showToolbarHelp() {
        ViewAnimator2.showWithFade(this, toolbar)
    }

    /** Set while an edit mode shows the toolbar that was hidden, so it is hidden again after. */
    private var toolbarShownForHelp = false

    fun showToolbarIfHidden() {
        toolbarShownForHelp = toolbar.visibility != View.VISIBLE
        showToolbarHelp()
    }

    fun hideToolbarHelp() {
        if (toolbarShownForHelp) ViewAnimator2.fadeOut(this, toolbar)
        toolbarShownForHelp = false
    }


    /**
     * The gesture handler consumes first. Otherwise, with zoom support the zoom fragment is
     * removed and false lets the map view zoom; without it a down event hides the auto-hidden
     * controls.
     */
    override fun onDoubleTap(e: MotionEvent): Boolean {
        return when (gestureHandler?.onTouchEvent(e) == true) {
            true -> true
            else -> when (ZoomSupport.isAvailable()) {
                true -> {
                    supportFragmentManager.apply {
                        findFragmentByTag("zscl")?.let {
                            beginTransaction().remove(it).commit()
                        }
                    }
                    false
                }

                else -> {
                    val goodAction =
                        e.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN || e.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_POINTER_DOWN

                    if (goodAction) {
                        hideMapOverlayIfShown()
                    }
                    false
                }
            }
        }
    }


    /**
     * Fades the zoom controls in; setControlsVisible calls this when showing them.
     */
    fun showZoomControls() {
        ViewAnimator2.showWithFade(this, zoomControlsContainer)
    }


    /**
     * The overlay visibility follows the service's track id as an Int (0 without a service). A
     * tiled overlay is removed together with its state fragment.
     */
    override fun resetOverlayState(overlay: Int) {
        try {
            overlayManager?.updateOverlayVisibility((trackingService?.getTrackId() ?: 0L).toInt())
            if (mapView.tiledOverlay != null) {
                switchTiledOverlay(null)
                mapView.refresh()
                //remove fragment
                supportFragmentManager.apply {
                    findFragmentByTag("frg_toverlay_state")?.let {
                        beginTransaction().remove(it).commit()
                    }
                }
            }
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }


    /**
     * Id 33 is the drawer item; onOptionsItemSelected toggles the right drawer with it.
     */
    protected open fun addDrawerMenuItem(menu: Menu): MenuItem {
        return menu.add(0, 33, 0, StringIds2.drawerItemTitle).apply {
            setIcon(DrawableIds.drawerItemIcon)
        }
    }


    /**
     * Called before a snackbar appears; null without a lifecycle helper.
     */
    fun cancelPendingRequest(): Unit? {
        return lifecycleHelper?.detach(this)
    }


    /**
     * Only visible data fields are hidden, and the flag lets hideDatafields show them again.
     */
    fun hideDatafieldContainer() {
        // if it is visible
        if (datafieldContainer?.visibility == View.VISIBLE) {
            setDatafieldsVisible(false)
            datafieldHidden = true
        }
    }


    /**
     * Sets center and zoom level computed for the given bounding box.
     */
    fun zoomToBbox(bbox: BoundingBox, maxZoom: Int = 0) {
        val cz = computeCenterAndZoom(bbox, maxZoom)
        with(mapView) {
            setMapCenter(cz.center)
            setZoomLevel(cz.zoom)
            refresh()
        }
    }


    override fun onDialogResult(
        requestCode: Int,
        selection: UnitPickerDialog.Selection,
        intent: Intent?
    ) {
        when (requestCode) {
            DIALOG_REQUEST_CODE_DATAFIELD -> {

                // Without a container or controller the result is dropped; the handler below still
                // receives it only when these exist.
                val dfc = datafieldContainer ?: return
                val datafieldController = dfc.getDatafieldController() ?: return
                if (intent != null && intent.hasExtra("used_field")) {
                    val fieldIdx = intent.getIntExtra("used_field", -1)
                    // The selection must be a ValueSelection for this request code, or the cast
                    // throws.
                    val fieldType = (selection as UnitPickerDialog.ValueSelection).value()
                    datafieldController.replaceField(fieldIdx, fieldType)
                }
            }

            DIALOG_REQUEST_CODE_LOCATION_SEARCH -> {
                val searchTerm = (selection as? UnitPickerDialog.TextSelection)?.value()
                if (searchTerm != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        showProgressFragment(getString(StringIds2.searchingProgress))
                        val searchFromLoc =
                            intent?.getParcelableExtra<Location>("searchLoc") ?: LocationUtil.getCurrentLocation(this@BaseMapActivity2)

                        val list = withContext(Dispatchers.IO) {
                            searchLocations(
                                this@BaseMapActivity2,
                                searchTerm,
                                this@BaseMapActivity2,
                                searchFromLoc
                            )
                        }

                        dismissProgressFragment()
                        // An empty or null result shows a toast with the search term instead of
                        // changing the map.
                        if (list.isNullOrEmpty()) {
                            Toast.makeText(
                                this@BaseMapActivity2,
                                getString(StringIds2.noSearchResults, searchTerm),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            showSearchResults(list)
                        }
                    }
                }
            }
        }
        // Every result that got past the early returns is also handed to the route handler,
        // whatever its request code.
        gestureHandler?.onRouteDialogResult(requestCode, selection, intent)
    }


    /**
     * Remembers that it hid the button, so showNorthUpButtonIfHidden brings it back.
     */
    fun hideNorthUpButton() {
        if (northUpButton.visibility == View.VISIBLE) {
            ViewAnimator2.toggleVisibility(this, northUpButton)
            northUpButtonHidden = true
        }
    }


    /**
     * The container is inflated on the first show request; a hide request never inflates it.
     */
    protected open fun setDatafieldVisible(show: Boolean) {
        if (show && datafieldContainer == null) {
            inflateDatafields()
        }

        setDatafieldsVisible(show)
    }


    /**
     * With both name and title a confirm dialog carries the state as return data under action
     * 2316, and a confirmation leads to applyLayerState; without them the state is applied at
     * once. The pending state is cleared in both cases.
     */
    protected open fun showPendingLayerDialog() {
        pendingLayerState?.let { mapState ->
            if (mapState.layerName != null && mapState.layerTitle != null) {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", mapState.layerName)
                        putString("msg", mapState.layerTitle)
                        putInt("action", 2316)
                        val retData = Intent()
                        retData.putExtra("layer_info", mapState)
                        putParcelable("returnData", retData)
                    }


                }.also { dlg ->
                    DialogHelper.showDialog(this, dlg)
                }
            } else {
                applyLayerState(mapState)
            }

            pendingLayerState = null
        }
    }


    /**
     * Re-enables the overlay that suspendOverlay disabled; with none suspended nothing happens.
     */
    fun resumeOverlay() {
        suspendedOverlay?.setEnabled(true)
    }


    override fun onLoadStateChanged(state: Int) {
        updateMapViews()
    }


    /**
     * Checks run in this order: local-only layer, licence, storage folder, active tracking,
     * locally rendered layer, network. Each failed check shows its dialog and returns false; true
     * only for a locally rendered layer or a Wi-Fi connection.
     */
    fun checkNetworkAndLayer(): Boolean {

        // check the layer
        val tileLayer = mapView.tiledMapLayer
        if (tileLayer != null && tileLayer.isLocalOnly) {
            val b4Con = Bundle()
            b4Con.putString("msg", getString(StringIds2.layerNotDownloadable))
            b4Con.putString("bt.pos.txt", getString(android.R.string.ok))
            b4Con.putBoolean("bt.neg.visible", false)
            val df = ConfirmDialog()
            df.arguments = b4Con
            DialogHelper.showDialog(this, df)
            return false
        } else if (!AppStorageHelper.isLicensed(application)) {
            AppStorageHelper.showDefaultInfoDialog(this)
            return false
        } else {

            // Check if the tile storage is present.
            val storageRoot = AppStorageHelper.getStorageRoot(this)
            if (storageRoot.exists()) {

                // not possible while tracking
                try {
                    val trackId = trackingService?.getTrackId() ?: 0L
                    // A non-zero track id means a track is being recorded, and the check stops
                    // with an explanation.
                    if (trackId != 0L) {
                        val dlg = ConfirmDialog()
                        val b = Bundle()
                        val requirementsMsgPart =
                            TrackingPermissionHelper.buildRequirementsMessage(this, trackId.toInt())
                        val sb = StringBuilder(requirementsMsgPart)
                        sb.append("\n\n").append(getString(StringIds2.notWhileTracking))
                        b.putString("msg", sb.toString())
                        b.putBoolean("bt.pos.visible", false)
                        b.putString("bt.neg.txt", getString(android.R.string.ok))
                        dlg.arguments = b
                        DialogHelper.showDialog(this, dlg)
                        return false
                    }
                } catch (e: RemoteException) {
                    Logger.report(e)
                }

                // A locally rendered layer needs no network.
                if (tileLayer is LocalRenderedTileLayer) {
                    return true
                }

                // we must be online
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // A missing network info or an unconnected network blocks with a dialog that
                // offers only cancel.
                val nfo = cm.activeNetworkInfo
                return if (nfo == null || !(nfo.isConnected)) {
                    with(ConfirmDialog()) {
                        arguments = Bundle().apply {
                            putString(
                                "msg",
                                this@BaseMapActivity2.getString(CommonStrings.noNetwork)
                            )
                            putString(
                                "bt.neg.txt",
                                this@BaseMapActivity2.getString(android.R.string.cancel)
                            )
                            putBoolean("bt.pos.visible", false)
                        }
                        DialogHelper.showDialog(this@BaseMapActivity2, this)
                    }
                    false
                } else {
                    // connected via WiFi (type == 1): 'true' is returned.
                    // connected otherwise: a confirmation dialog is shown, with a different message when roaming.
                    var result = true
                    if (nfo.type != 1) {
                        with(ConfirmDialog()) {
                            arguments = Bundle().apply {
                                putString(
                                    "msg",
                                    when (nfo.isRoaming) {
                                        true -> this@BaseMapActivity2.getString(CommonStrings.roamingWarning)
                                        else -> this@BaseMapActivity2.getString(CommonStrings.mobileDataWarning)
                                    }
                                )
                                putString(
                                    "bt.pos.txt",
                                    this@BaseMapActivity2.getString(CommonStrings.continueLabel)
                                )
                                putInt(
                                    "action",
                                    2315
                                )
                            }
                            DialogHelper.showDialog(this@BaseMapActivity2, this)
                        }
                        result = false
                    }

                    result
                }
            } else {
                with(ConfirmDialog()) {
                    arguments = Bundle().apply {
                        putBoolean("bt.pos.visible", false)
                        putString("title", this@BaseMapActivity2.getString(CommonStrings.storageMissingTitle))
                        putString(
                            "msg",
                            this@BaseMapActivity2.getString(
                                StringIds2.storageNotFound,
                                storageRoot.absolutePath
                            )
                        )
                    }
                    DialogHelper.showDialog(this@BaseMapActivity2, this)
                }
                return false
            }
        }
    }


    /**
     * Allowing state loss lets coroutines that finish after onSaveInstanceState still remove the
     * progress fragment.
     */
    fun dismissProgressFragment() {
        supportFragmentManager.apply {
            findFragmentByTag("frg_pgr")?.let {
                beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }


    /**
     * Keeps a reference to the disabled overlay so resumeOverlay can enable the same one; nothing
     * happens while overlay 11 is not ready.
     */
    fun suspendOverlay() {
        if (overlayManager?.isOverlayReady(11) == true) {
            suspendedOverlay = overlayManager?.getOverlay(11)?.apply {
                setEnabled(false)
            }
        }
    }


    /**
     * Keeps the zoom inside the new layer's range: level 18 on a layer with maximum 16 becomes 16,
     * level 1 with minimum 3 becomes 3. Open dialogs are closed after the listeners are told.
     */
    open fun switchTiledMapLayer(tiledMapLayer: TiledMapLayer, checkBounds: Boolean) {
        val prevLayerId = currentLayerId
        currentLayerId = tiledMapLayer.expirationMillis
        mapView.tiledMapLayer = tiledMapLayer
        val zoomLevel = mapView.zoomLevel
        if (zoomLevel > tiledMapLayer.maxZoomLevel) {
            mapView.setZoomLevel(tiledMapLayer.maxZoomLevel)
        } else if (zoomLevel < tiledMapLayer.minZoomLevel) {
            mapView.setZoomLevel(tiledMapLayer.minZoomLevel)
        }
        mapView.postInvalidate()
        onMapLayerChanged(tiledMapLayer)
        onZoomLevelChanged(mapView.zoomLevel)
        DialogHelper.closeDialogs(this)

        // the new layer does not cover the current map center
        if (checkBounds && tiledMapLayer is RegionTileLayer) {
            val center = mapView.getCenterPoint()
            // The bounds check uses the zoom level read before clamping.
            if (!tiledMapLayer.covers(center.lat, center.lon, zoomLevel)) {
                // The previous id goes to the out-of-bounds fragment so it can offer switching
                // back.
                previousLayerId = prevLayerId
                val frag = LayerOutOfBoundsFragment()
                frag.arguments = Bundle().apply {
                    putParcelable("bbox", tiledMapLayer.region)
                    putInt("minz", tiledMapLayer.minZoomLevel)
                    putInt("maxz", tiledMapLayer.maxZoomLevel)
                    putLong("prevLayerId", prevLayerId)
                    putBoolean("showSwitchBt", true)
                }
                DialogHelper.showFragment(supportFragmentManager, frag, true)
            }
        }

        // The layer's notice is shown when LayerNoticeHelper says it is due for the layer's id
        // key.
        val notice = tiledMapLayer.getDescription(this)
        if (notice != null) {
            val key = tiledMapLayer.expirationMillis.toString()
            if (LayerNoticeHelper.shouldShow(this, key)) {
                LayerNoticeHelper.show(this, tiledMapLayer.getLabel(this), notice, key)
            }
        }
    }


    /**
     * Hides the zoom controls only while they are visible and auto-hide is on.
     */
    protected open fun hideMapOverlayIfShown() {
        if (controlsVisible && autoHideControls) {
            setControlsVisible(false)
        }
    }




    /**
     * Toggles the toolbar's visibility and returns what ViewAnimator2 reports.
     */
    fun hideToolbar(): Boolean {
        return ViewAnimator2.toggleVisibility(this, toolbar)
    }


    override fun onMultiSelectDialogResult(
        requestCode: Int,
        selection: Array<UnitPickerDialog.Selection>,
        intent: Intent?
    ) {
    }


    /**
     * Only a report with messages shows a dialog.
     */
    protected open fun showErrorReport(errorReport: TileResultHolder) {
        if (errorReport.hasMessages()) {
            DialogHelper.showDialog(
                this,
                DialogHelper.createMessageDialog(errorReport.title, errorReport.buildMessage())
            )
        }
    }


    /**
     * Null removes the overlay. A set overlay gets the opacity saved under its id, or keeps its
     * own when none was saved, and shows its notice when due.
     */
    protected open fun switchTiledOverlay(layer: TiledMapLayer?) {
        mapView.tiledOverlay = layer
        if (layer != null) {
            layer.opacity = preferences.getFloat("map.overlay.opacity.${layer.expirationMillis}", layer.opacity)
            val notice = layer.getDescription(this)
            if (notice != null) {
                val key = layer.expirationMillis.toString()
                if (LayerNoticeHelper.shouldShow(this, key)) {
                    LayerNoticeHelper.show(this, layer.getLabel(this), notice, key)
                }
            }
        }
        onOverlayLayerChanged(layer)
    }


    override fun onAnimationChanged(value: Int) {
        // nothing to do...
    }


    /**
     * The runnable replaces any earlier pending one and runs from onDrawerClosed after the left
     * drawer has closed.
     */
    fun closeDrawerThen(runnable: Runnable?) {
        pendingDrawerAction = runnable
        drawerLayout.closeDrawer(Gravity.LEFT)
    }


    /**
     * The fitting level is clamped into the range: fit 5 with range 8 to 14 gives 8, fit 16 gives
     * 14.
     */
    fun showBbox(bbox: BoundingBox, minZoom: Int, maxZoom: Int) {
        mapView.setMapCenter(bbox.getCenter())
        zoomToLevel(Math.min(maxZoom, Math.max(minZoom, mapView.computeZoomToFit(bbox))))
        mapView.postInvalidate()
    }


    /**
     * Binds the data fields to the tracking service in the given mode; without a service they are
     * only inflated.
     */
    protected open fun setupDatafields(mode: ModeKeyResolver.MapMode) {
        inflateDatafields()
        if (trackingService != null) {
            datafieldContainer?.bind(this, trackingService!!, mode)
        }
    }


    /**
     * Toggles the zoom controls and returns what ViewAnimator2 reports.
     */
    fun hideZoomControls(): Boolean {
        return ViewAnimator2.toggleVisibility(this, zoomControlsContainer)
    }


    /**
     * The id is not used; the single overlay manager is returned.
     */
    override fun getOverlayManager(id: Int): OverlayManager? {
        return overlayManager
    }
    /**
     * Does nothing before a base layer is set; the buttons follow the map view's own zoom limits.
     */
    protected fun onZoomChanged(zoom: Int) {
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

    /**
     * Returning false leaves scrolling to the map view.
     */
    override fun onScroll(distX: Float, distY: Float): Boolean {
        return false
    }

    /**
     * The index is not used; -1 stands for no tiled overlay.
     */
    override fun getOverlayId(index: Int): Long {
        return mapView.tiledOverlay?.expirationMillis ?: -1L
    }

    /**
     * Posting through the zoom controls runs the update on their thread after the current work.
     */
    override fun onZoomLevelChanged(zoomLevel: Int) {
        zoomControls.post { onZoomChanged(zoomLevel) }
    }

    private var pendingAction: Runnable? = null

    /**
     * Shows an ad banner if ads are enabled.
     */
    protected open fun setupBanner() {
        try {
            val banner = findViewById<ViewStub>(R.id.vs_banner)

            bannerController = ActivityRegistry.getInstance(this).createAdsController(this)

            val adsController = bannerController

            if (adsController == null || !adsController.isAdsEnabled()) {
                return
            }

            adsController.attachBanner(this, banner, object: AdsController.AdViewCallback {
                override fun onBannerShown(banner: View) {
                    // The stored scale becomes the banner height, at least the banner_min_height
                    // dimension, and the scale bar is moved above it.
                    setBaseScale(max(resources.getDimension(R.dimen.banner_min_height), banner.height.toFloat()))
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
            Logger.logException(e)
        }
    }

    /**
     * @see MultiChoiceDialogFragment.DialogListener.onDialogSelected
     */
    override fun onRetvalsSelected(dialogRequestCode: Int, selected: IntArray) {
        // Request code 4 resets each selected data field to its default; other codes are ignored.
        when (dialogRequestCode) {
            4 -> {
                datafieldContainer?.getDatafieldController()?.apply {
                    selected.forEach { selection ->
                        resetField(selection)
                    }
                }
            }
        }
    }

    /**
     * @see EnterMultiTextDialogFragment.EnterMultiTextDialogListener.onDialogPositive
     */
    override fun onDialogPositive(dialogRequestCode: Int, values: Array<String>, extra: Bundle) {
        // Two values are needed: the first and second go to the active editor in that order.
        if (dialogRequestCode == 34542 && intent != null) {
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

    /**
     * Visible data fields attach the position info, hidden ones show it instead; the scale bar is
     * moved only with variable-height data fields.
     */
    protected open fun setDatafieldsVisible(visible: Boolean) {
        val hasFixedHeightDFields = resources.getBoolean(R.bool.fixed_height_datafields)

        if (visible) {
            datafieldContainer?.attachPositionInfo()
        } else {
            datafieldContainer?.showPositionInfo()
        }

        if (!hasFixedHeightDFields) {
            updateScalebarOffset()
        }
    }

    override fun onTrackChanged(itemType: TrackChangeListener.ChangeType, op: Int, vararg selectedIDs: Long) {
        gestureHandler?.onTrackChanged(itemType, op, *selectedIDs)
    }

    /**
     * An existing progress fragment is removed first, so at most one is tracked under "frg_pgr"; a
     * null message uses the default text.
     */
    fun showProgressFragment(msg: String?) {
        val fm: FragmentManager = supportFragmentManager
        fm.findFragmentByTag("frg_pgr")?.also { fragment ->
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        val progressFragment: Fragment = ProgressDialogFragment()
        progressFragment.arguments = Bundle().apply {
            putString("msg", msg ?: getString(R.string.progress_default))
            putBoolean("lck_or", true)
        }
        fm.beginTransaction().add(R.id.fragment_container, progressFragment, "frg_pgr").commitAllowingStateLoss()
    }

    override fun onMotionEvent(event: MotionEvent) {}

    /**
     * The session is stopped while the binder is still connected, then the service is unbound and
     * stopped and the activity finished.
     */
    fun stopTrackingAndExit() {
        try {
            trackingService?.stopTrackingSession()
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
        unbindTrackingService()
        stopService(Intent(this, TrackingService::class.java))
        finish()
    }

    /**
     * Empty or null selections are ignored; markers are shown without moving the map.
     */
    open fun handleSelectedIds(selectedIds: LongArray?) {
        if (selectedIds != null && selectedIds.isNotEmpty()) {
            showWaypointMarkers(selectedIds, false)
        }
    }

    override fun onSelectionChanged(selectedIds: ArrayList<*>?) {
        showWaypointsAndFit(selectedIds)
    }

    /**
     * Sets the map view's scale and updates the scale and over-zoom labels to match.
     */
    fun setZoomScale(scale: Float) {
        mapView.setBaseScale(scale)
        updateZoomLabels(scale, mapView.overZoomStep)
    }

    /**
     * Empty lists return at once. The result overlay is enabled on the main thread before the
     * results are placed on the default dispatcher; the map moves only when a centre and zoom came
     * back, and a single result also gets its sheet.
     */
    fun showSearchResults(searchResults: List<SearchResult>) {
        if (searchResults.isEmpty()) return
        CoroutineScope(Dispatchers.Main).launch {
            prepareSearchResultDisplay()

            var rmin: SearchResult? = null
            val cz = withContext(Dispatchers.Default) {
                locateSearchResult(searchResults, this@BaseMapActivity2) {
                    rmin = it
                }
            }

            if (!ActivityState.isAlive(this@BaseMapActivity2)) return@launch

            if (cz != null) {
                mapView.apply {
                    setMapCenter(cz.center)
                    setZoomLevel(cz.zoom)
                    invalidate()
                }

                rmin?.also { r ->
                    (getOverlayController()?.getOverlay(28) as SearchResultsOverlay?)?.setSearchResult(r)
                    gestureHandler?.showSearchResultSheet(r)
                }
            }
        }
    }

    /**
     * Out-of-range levels are ignored, not clamped: with a maximum of 16 a request for 18 leaves
     * the zoom unchanged. Without a base layer nothing happens.
     */
    fun zoomToLevel(zoomTo: Int) {
        mapView.tiledMapLayer?.also { tml ->
            if (zoomTo in 0..tml.maxZoomLevel) {
                mapView.setZoomLevel(zoomTo)
            }
        }
    }

    /** The track store the track loaders read. */
    val trackDatabase: TrackDatabase
        get() = trackManager

    /** Draws the tracks on the track overlay; [centerMap]: the map then shows them all. */
    fun displayTracks(trackIds: LongArray, centerMap: Boolean) =
        loadTracksIntoOverlay(centerMap) { BoundingBoxTrackLoader(it, trackIds, this, centerMap).run() }

    /** Draws one segment of a track on the track overlay alone. */
    fun displayTrackSegment(trackId: Long, segmentIdx: Int, centerMap: Boolean) =
        loadTracksIntoOverlay(centerMap) { TrackOverlayRefreshTask(this, it, trackId, segmentIdx, centerMap).run() }

    private fun loadTracksIntoOverlay(centerMap: Boolean, load: (OverlayManager) -> BoundingBox?) {
        val manager = overlayManager ?: return
        // The overlay is created here on the main thread; the loader only fills it.
        val trackOverlay = manager.getOverlay(3) as TrackOverlay
        CoroutineScope(Dispatchers.Main).launch {
            // The loader runs on the IO dispatcher and returns the bounding box of what it loaded.
            val bbox = withContext(Dispatchers.IO) { load(manager) }
            // The busy flag and the progress fragment are cleared before the liveness check, so
            // they are reset even when the activity is gone.
            trackOverlay.setBusy(false)
            dismissProgressFragment()
            if (!ActivityState.isAlive(this@BaseMapActivity2)) return@launch
            if (centerMap && bbox != null) zoomToBbox(bbox, -1)
            mapView.refresh()
        }
    }

    /** Shows the first of the stored routes on the route overlay and the map over it. */
    fun displayRoutes(routeIds: LongArray) {
        // Only the first id is used; an empty array, unknown points or a missing route overlay end
        // without change.
        val routeId = routeIds.firstOrNull() ?: return
        val points = RouteStore.getInstance(this).getPoints(routeId) ?: return
        val routeOverlay = overlayManager?.getOverlay(10) as P2PRouteOverlay? ?: return
        routeOverlay.addPoint(null)
        points.forEach { routeOverlay.addPoint(it) }
        routeOverlay.routeId = routeId
        // An empty point list draws nothing and leaves the map where it is.
        if (points.isNotEmpty()) zoomToBbox(BoundingBox.fromPoints(points), -1)
        mapView.refresh()
    }

    /** A choice of the image dialog (323): 0 views the saved map image, 1 shares it. */
    override fun onActionSelected(action: Int, which: Int, data: Intent?) = onActivityResultPrint(action, which, data)

    /**
     * Records the route before anything else, so updateTrackingStatus does not show the same route
     * again, then starts navigation on the service and adds the status panel.
     */
    fun showNavigationRoute(navRoute: NavigableRoute) {
        shownNavigationRoute = navRoute
        trackingService?.also { it.startNavigation(navRoute) }
        gestureHandler?.addNavSupsFragment()

        // The cast is not nullable, so overlay 29 must be available here.
        val routeOverlay = overlayManager?.getOverlay(29) as NavigableRouteOverlay
        routeOverlay.setRoute(navRoute)

        zoomToBbox(navRoute.boundingBox)
    }

    /**
     * Skipped once the activity is finishing or destroyed; allowing state loss lets the delayed
     * call from onViewAttached add the fragment after the state was saved.
     */
    fun showTutorial(layoutId: Int) {
        if (isFinishing || destroyed) return

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
            add(R.id.fragment_container, TutorialFragment(), "frg_tut")
        }.commitAllowingStateLoss()
    }

    /**
     * The superclass handles the code first; both overlay-state codes remove the tiled overlay and
     * its state fragment.
     */
    override fun onDialogPositive(requestCode: Int, intent: Intent?) {
        super<TrackingActivity>.onDialogPositive(requestCode, intent)
        when (requestCode) {
            623476, 623477 -> {
                switchTiledOverlay(null)
                mapView.refresh()

                supportFragmentManager.findFragmentByTag("frg_toverlay_state")?.also { fragment ->
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
            }
        }
    }

    /**
     * The level is the fitting level plus the offset, raised to the layer minimum (0 without a
     * layer) and the unique-tile level, then capped at the layer maximum (16 without a layer). Fit
     * 15 with offset -1 gives 14; fit 18 with maximum 16 gives 16.
     */
    fun computeCenterAndZoom(bbox: BoundingBox, layerIndex: Int): CenterZoom {
        val level = mapView.getZoomLevelToFit(bbox) + layerIndex
        val layer = mapView.tiledMapLayer
        val zoom = min(layer?.maxZoomLevel ?: 16, max(mapView.uniqueTileZoomLevel, max(layer?.minZoomLevel ?: 0, level)))

        return CenterZoom(bbox.getCenter(), zoom)
    }

    /**
     * The markers are shown only when WaypointHelper reports the selection succeeded; without a
     * service nothing happens.
     */
    open fun selectWaypoint(wpId: Long) {
        trackingService?.also { service ->
            if (WaypointHelper.selectWaypoint(this, service, wpId)) {
                handleSelectedIds(longArrayOf(wpId))
            }
        }
    }

    /**
     * Receives confirmed dialog actions after the superclass: exit, clearing the tile overlay,
     * applying a layer state, and fitting or zooming a tiled overlay.
     */
    override fun onActivityResultPrint(requestCode: Int, data: Intent?) {
        super<TrackingActivity>.onActivityResultPrint(requestCode, data)

        when (requestCode) {
            2314 -> {
                stopTrackingAndExit()
            }

            2315 -> {
                clearTileOverlay()
            }

            2316 -> {
                val layerState = data?.getParcelableExtra<LayerState>("layer_info")
                if (layerState != null) {
                    applyLayerState(layerState)
                }
            }

            623476 -> {
                mapView.tiledOverlay?.also { layer ->
                    if (layer is CachedTileLayer) {
                        zoomToBbox(layer.bbox)
                    }
                }
            }

            623477 -> {
                mapView.tiledOverlay?.also { layer ->
                    if (mapView.zoomLevel < layer.minZoomLevel) {
                        mapView.setZoomLevel(layer.minZoomLevel)
                    } else {
                        mapView.setZoomLevel(layer.maxZoomLevel)
                    }
                    mapView.refresh()
                }
            }

            34543 -> {
                // -1 and a missing result both mean no waypoint; showWaypointFromId reads the
                // database on the IO dispatcher.
                val wpId = data?.getLongExtra("wpId", -1L)
                if (wpId != null && wpId != -1L) {
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            showWaypointFromId(this@BaseMapActivity2, wpId)
                        }

                        gestureHandler?.reloadWaypoints()
                    }
                }
            }
        }
    }

    override fun onLayerSelected(layerInfo: CacheDownloader.LayerInfo, index: Int): Boolean =
        loadLayer(layerInfo) { switchTiledOverlay(it) }

    /** Loads the layer and, without errors, hands it to [apply]; the error report is shown either way. */
    private fun loadLayer(layerInfo: CacheDownloader.LayerInfo, apply: (TiledMapLayer) -> Unit): Boolean {
        // Disabled layers return false at once. Otherwise true is returned before the layer has
        // loaded; the layer is applied only if it loaded without errors.
        if (!layerInfo.isEnabled) {
            return false
        }

        CoroutineScope(Dispatchers.Main).launch {
            val errorReport = TileResultHolder()

            val layer = withContext(Dispatchers.IO) {
                layerManager.getLayer(this@BaseMapActivity2, layerInfo.id, errorReport)
            }

            if (layer != null && !errorReport.hasErrors()) {
                apply(layer)
            }
            showErrorReport(errorReport)
        }
        return true
    }

    /** The layer chooser's base layer: shown, as for an overlay, in place of the map's (checked against the map centre). */
    override fun setLayer(layerInfo: CacheDownloader.LayerInfo, index: Int): Boolean =
        loadLayer(layerInfo) { switchTiledMapLayer(it, true) }

    /** The layer dialog's "manage layers" button. */
    override fun setSelectedLayer(layerId: Long) {
        startManageLayers()
    }

    protected open fun getLayoutId(showToolbarsAtBottom: Boolean): Int {
        // The layout follows the toolbarAtBottom field set from "map_tb_bottom".
        return if (toolbarAtBottom) R.layout.acty_map2_bottom else R.layout.acty_map2
    }

    fun startAddWaypointFromCoordinates(x: Double, y: Double) {
        // The two values are stored in this order as the "coords.latlon" double array.
        startActivity(Intent(this, AddWaypointFromCoordinatesActivity::class.java).apply {
            putExtra("coords.latlon", doubleArrayOf(x, y))
        })
    }

    /**
     * Null or empty arrays are ignored; otherwise the markers are shown and the map fitted to
     * them.
     */
    fun viewWaypoints(ids: LongArray?) {
        showWaypointMarkersIfNotEmpty(ids, true)
    }

    /** Waypoints to view from an embedded waypoint list: their markers, the map over them. */
    override fun onViewWaypoints(waypoints: ArrayList<Waypoint>?) = viewWaypoints(waypoints?.map { it.id }?.toLongArray())

    /** Waypoints picked in an embedded waypoint list: their markers, the map stays. */
    override fun onWaypointsSelected(waypoints: List<Waypoint>) = showWaypointMarkersIfNotEmpty(waypoints.map { it.id }.toLongArray(), false)

    /**
     * The map view is reset and its tiles refreshed only at the base layer's maximum zoom; the
     * overlays are refreshed in every case.
     */
    fun clearTileOverlay() {
        if (mapView.tiledMapLayer?.let { mapView.zoomLevel == it.maxZoomLevel } == true) {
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
        DialogHelper.showDialog(this, dialog)
    }

    /**
     * Handles the event of attached views.
     *
     * @param view The view that got attached.
     */
    override fun onViewAttached(view: MapViewHolder) {
        if (!hasTrackingSession) {

            val overlayIds = PrefUtils.getLongList(preferences, "map.tiledoverlays.ids")
            if (overlayIds.isNotEmpty()) {
                val errHolder = TileResultHolder()
                // Only the first saved overlay id is restored; a load error is logged and shown as
                // a toast.
                val overlay = layerManager.getLayer(this, overlayIds.first(), errHolder)
                if (!errHolder.hasErrors() && overlay != null) {
                    mapView.tiledOverlay = overlay
                    updateOverlayVisibility(overlay)
                } else {
                    Logger.d(errHolder.buildMessage())
                    Toast.makeText(this, errHolder.buildMessage(), Toast.LENGTH_SHORT).show()
                }
            }

            CoroutineScope(Dispatchers.Main).launch {
                val ids = withContext(Dispatchers.IO) {
                    // Pinned waypoint ids are queried on the IO dispatcher and given to the
                    // waypoint overlay on the main thread.
                    queryPinnedWaypointIds()
                }
                if (ids.isNotEmpty()) {
                    (getOverlayController()?.getOverlay(2) as WaypointOverlay?)?.setIds(ids)
                    mapView.redraw()
                }
            }
        }

        // The queue runs here while hasValidCenter is still false and is cleared afterwards.
        pendingRunnables.forEach { it.run(); }
        pendingRunnables.clear()

        val prefs = preferences

        if (prefs.getBoolean("cb_scale", true)) {
            updateScaleBar()
        }

        if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
            overlayManager?.getOverlay(12)
        }

        PrefUtils.getIntList(preferences, "map.vis.overlays.ids")
            .takeIf {
                it.isNotEmpty()
            }?.let { visIds ->
                for (id in visIds) {
                    overlayManager?.getOverlay(id.toInt())?.setEnabled(true)
                }
            }

        if (mapView.isScalable()) {
            // Check the zoom scale
            prefs.getFloat("map.scale", 1f).let {
                if (it > 1f)
                    setZoomScale(it)
            }
        }

        // The subclass's overlay update runs once per activity instance, before initialized
        // becomes true.
        if (!initialized && settings.shouldUpdateOverlays()) {
            updateOverlays()
        }

        onZoomChanged(mapView.zoomLevel)

        if (mapView.overZoomStep > 0) {
            updateZoomLabels(mapView.baseScale, mapView.overZoomStep)
        }

        if (drawerLayout.isDrawerOpen(
                Gravity.RIGHT)) {
            legendFragment?.updateLegend()
        }

        val lastPrefsVer = prefs.getInt("pres.tut.version", 0)
        // A stored tutorial version older than the current one shows the tutorial after 1500 ms; 0
        // is used when none was stored.
        if (lastPrefsVer < TutorialVersion.current()) {
            rootView.postDelayed({
                showTutorial(lastPrefsVer)
            }, 1500)
        }

        hasValidCenter = true
        // From here on the map's centre and zoom are saved with the preferences.
        initialized = true

        showTrackingHintIfIdle()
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
        // Only the fallback error is handled: the base layer is reloaded, a matching overlay
        // redrawn; every other code is ignored.
        when (errCode) {
            TiledMapLayer.LoadListener.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK -> {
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
     * The index is not used; the one map view is returned.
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

    fun getMapOverlayManager(): OverlayManager? = overlayManager

    fun startRouteList(routeId: Long) {
        val intent = Intent(this, RouteListActivity::class.java)
        intent.putExtra("show_ads", settings.shouldShowAds())
        startActivity(intent)
    }

    /**
     * The default shared preferences are fetched on each access.
     */
    val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    fun startTrackList() {
        val intent = Intent(this, TrackListActivity::class.java)
        intent.putExtra("show_ads", settings.shouldShowAds())
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Canceled and other non-OK results are ignored, including for the file picker.
        if (resultCode != RESULT_OK)
            return

        when (requestCode) {
            2315 -> refreshMapState()
            // The file picked for "Import data" is imported as the wizard imports its picked file.
            21 -> WizardLauncher.handleActivityResult(this, WizardLauncher.REQUEST_CODE, resultCode, data)
            else -> {
                // Results the wizard does not handle go to ActivityResults.
                if (!WizardLauncher.handleActivityResult(this, requestCode, resultCode, data)) {
                    ActivityResults.handleResult(this, requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Called once from onViewAttached when the settings ask for an overlay update.
     */
    protected abstract fun updateOverlays()

    /**
     * Called at the end of onCreate with the root layout, after all views and listeners are set
     * up.
     */
    protected abstract fun setupMapContainer(rlRoot: RelativeLayout)

    /**
     * Run for the layers menu item, for item 18 after checkNetworkAndLayer passes, and for an OK
     * result with request code 2315.
     */
    abstract fun refreshMapState()

    /**
     * Views are looked up after setContentView, and the overlay manager and gesture handler exist
     * before the intent is handled, so queued work finds them. The map view is initialized later,
     * after the start layer loads off the main thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = preferences
        settings.setAppStartCount(preferences.getInt("app_sc", 0))
        toolbarAtBottom = prefs.getBoolean("map_tb_bottom", false)
        setContentView(getLayoutId(toolbarAtBottom))
        rootView = findViewById(R.id.map_root)
        activityStarted = false
        val cacheRoot = AppStorageHelper.getStorageRoot(this)
        val startIntent = intent
        if (startIntent != null) {
            if (startIntent.hasExtra("frst.strt")) {
                settings.setFirstStart(startIntent.getBooleanExtra("frst.strt", false))
                if (settings.isFirstStart()) {
                    // The first-start extra is removed only when it was true, so a recreated
                    // activity does not repeat the first start.
                    startIntent.removeExtra("frst.strt")
                }
            }
            recoveryMode = startIntent.getBooleanExtra("recovery_mode", false)
        }
        val errorReport = TileResultHolder()
        val layerId = getLayerId(prefs, intent)
        layerManager = CacheDownloader.getInstance(this)
        // The saved centre is in micro-degrees and defaults to 0, 0 at zoom 1.
        val latE6 = prefs.getInt("map.lat", 0)
        val lonE6 = prefs.getInt("map.lon", 0)
        val zoom = prefs.getInt("map.zoom", 1)
        mapView = findViewById(R.id.mapview)
        overlayManager = OverlayManager(this, mapView, GeoObjectHolder())
        // Taps, edit modes and the bottom sheets (search result, waypoint, track) of the map.
        gestureHandler = MapTouchHandler(this)
        actionModeController = gestureHandler
        // The string "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        val connectivityManager = getSystemService("connectivity") as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        val isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected
        // The starting offline flag comes from the active network; the network callback keeps it
        // current from then on.
        mapView.setOffline(!isConnected)
        controlsHelper = MapControlsHelper(this, mapView, screenConfig)
        activityHelper = MapActivityHelper(this)
        zoomControls = findViewById(R.id.zoom_controls)
        if (prefs.getString("pref_list_map_zoombuttons_type", "normal") == "large") {
            zoomControls.setType(SMZoomControls.ZoomType.Large)
        }
        zoomControlsContainer = findViewById(R.id.zoom_controls_container)
        zoomControls.onZoomClickListener = object : SMZoomControls.ZoomClickListener {
            override fun onLevelClick() {
                addZoomFragment()
            }

            override fun onZoomIn() {
                mapView.zoomIn(null)
            }

            override fun onZoomOut() {
                mapView.zoomOut(null)
            }

            override fun onZoomLongPress(): Boolean {
                return addZoomFragment()
            }
        }
        tvZoomScale = findViewById(R.id.tv_zoom_scale)
        tvZoomScale.setOnClickListener { onSyncButtonClick(it) }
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
        val valueMapper = WideSeekbar.PercentValueMapper()
        seekbarOverlayOpacity.setValueMapper(valueMapper)
        valueMapper.setValueChangeListener(object : WideSeekbar.ValueChangeListener<Float> {
            override fun onValueChanged(value: Float, fromUser: Boolean) {
                val tiledOverlay = mapView.tiledOverlay
                if (tiledOverlay != null) {
                    // opacity is kept between 10 and 100
                    val newOpacity = min(100.0f, max(10.0f, value))
                    if (tiledOverlay.opacity != newOpacity) {
                        tiledOverlay.opacity = newOpacity
                        Logger.i("newOpacity: $newOpacity")
                        mapView.redraw()
                        // The opacity is saved on the IO dispatcher so the seekbar stays
                        // responsive while dragging.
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
        tileMapView.showZoomAnimation = prefs.getBoolean("cb_zoom_animation", false)
        tileMapView.setFeature(ScreenTileMapView2.FEATURE_OVERZOOM, prefs.getBoolean("cb_overzoom", true))
        tileMapView.setFeature(32, prefs.getBoolean("cb_dovl_on_zoom", true))
        tileMapView.setFeature(8, prefs.getBoolean("cb_map_pinch_rotate", true))
        // Any stored orientation other than "track_up" means north-up.
        trackUp = prefs.getString("pref_list_map_orientation", "track_up") == "track_up"
        val defaultUnits = getString(R.string.default_units)
        val units = prefs.getString("cb_units_list", defaultUnits) ?: defaultUnits
        // A unit string that is not a number is logged and the previous unit type stays.
        try {
            UnitConverter.setUnitType(units.toInt())
        } catch (e: NumberFormatException) {
            Logger.logException(e)
        }
        try {
            val defaultCompassUnits = getString(R.string.default_compass_units)
            val compassUnits = prefs.getString("cb_units_compass_list", defaultCompassUnits) ?: defaultCompassUnits
            UnitConverter.setCompassUnitType(compassUnits.toInt())
        } catch (e: NumberFormatException) {
            Logger.logException(e)
        }
        prefs.registerOnSharedPreferenceChangeListener(this)
        vibrator = getSystemService("vibrator") as Vibrator
        try {
            // Started as well as bound so the service keeps running when the activity unbinds in
            // onPause; a failure is logged.
            startService(Intent(this, TrackingService::class.java))
        } catch (e: Exception) {
            Logger.logException(e)
        }
        registerNetworkCallback(connectivityManager)
        layerManager.setLayerChangeListener(this)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        northUpButton = findViewById(R.id.bt_north_up)
        northUpButton.setOnClickListener { onNorthUpButtonClick(it) }
        val fragmentManager = supportFragmentManager
        // Both casts are non-null, so the layout must contain the navigation drawer and legend
        // fragments.
        navigationDrawerFragment = fragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment
        legendFragment = fragmentManager.findFragmentById(R.id.map_legend) as MapLegendFragment
        // The legend follows the stores; onDestroy removes it again.
        legendFragment?.let { fragment ->
            routeManager.addListener(fragment)
            trackManager.addListener(fragment)
            waypointManager.addListener(fragment)
            legendRegistered = true
        }
        drawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.drawer_scrim))
        val drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        val drawerListener = object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                drawerToggle.onDrawerSlide(drawerView, slideOffset)
            }

            override fun onDrawerOpened(drawerView: View) {
                drawerToggle.onDrawerOpened(drawerView)
                legendFragment?.updateLegend()
            }

            override fun onDrawerClosed(drawerView: View) {
                drawerToggle.onDrawerClosed(drawerView)
                // The screen a drawer row picked opens once the drawer is closed.
                val action = pendingDrawerAction
                pendingDrawerAction = null
                action?.run()
            }

            override fun onDrawerStateChanged(newState: Int) {
                drawerToggle.onDrawerStateChanged(newState)
            }
        }
        drawerLayout.setDrawerListener(drawerListener)
        drawerToggle.syncState()
        btInfo = findViewById(R.id.bt_info)
        btInfo.setOnClickListener { onMenuButtonClick(it) }
        progressContainer = findViewById(R.id.progress_container)
        progressBar = findViewById(R.id.progressbar)
        tvProgress = findViewById(R.id.tv_progress)
        overzoomHintShown = HintPrefs.isHintShown(this, "overzoom_hint")
        alwaysShowScale = !overzoomHintShown
        // A recreated activity closes the right drawer if it came back open.
        if (savedInstanceState != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT)
        }
        showErrorReport(errorReport)
        intentHandled = handleIntent(intent)
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.Default) {
                loadInitialLayer(layerId)
            }
            val layer = result.first
            if (layer != null) {
                onLayerLoaded(layer)
                // The saved zoom is kept within the layer's range: 18 on a layer with range 3 to
                // 16 starts at 16.
                val startZoom = max(layer.minZoomLevel, min(layer.maxZoomLevel, zoom))
                mapView.initialize(
                    this@BaseMapActivity2,
                    cacheRoot,
                    layer,
                    this@BaseMapActivity2,
                    GeoPoint.microToDegrees(latE6),
                    GeoPoint.microToDegrees(lonE6),
                    startZoom
                )
            }
            showErrorReport(result.second)
        }
        setupMapContainer(rootView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var addRecordItem = true
        try {
            val trackingState = trackingService?.getTrackingState() ?: 0
            // While recording with showRecordAction set, the add-waypoint action takes the
            // tracking menu's place; otherwise the tracking menu shows the status icon and
            // add-waypoint is added later only if room allows.
            if (showRecordAction && BitFlags.hasFlags(trackingState, 384)) {
                menu.add(0, 35, 0, R.string.add_waypoint).setIcon(R.drawable.ic_record).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addRecordItem = false
            } else {
                menu.add(0, 2, 0, R.string.menu_tracking_menu).setIcon(TrackingIcons.getStatusIcon(trackingState)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addRecordItem = true
            }
            prepareOptionsMenu(menu, trackingState)
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
        // Every menu id below is handled in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.layers).setIcon(R.drawable.ic_layers).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        if (addRecordItem) {
            menu.add(0, 35, 0, R.string.add_waypoint).setIcon(R.drawable.ic_record).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        addDrawerMenuItem(menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, DIALOG_REQUEST_CODE_LOCATION_SEARCH, 0, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 11, 0, R.string.newRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 46, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 15, 0, R.string.menuPositionInfo).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 300, 0, R.string.basemap_pick_location).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 39, 0, R.string.menu_map_centre_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 6, 0, R.string.open_in_maps).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        val toolsMenu = menu.addSubMenu(0, 17, 0, R.string.tools)
        if (toolsMenu != null) {
            toolsMenu.add(0, 18, 0, R.string.menu_check_layers)
            toolsMenu.add(0, 19, 0, R.string.cached_layers)
            toolsMenu.add(0, 12, 0, R.string.basemap_nav_trip_master)
            toolsMenu.add(0, 22, 0, R.string.menu_photos)
            toolsMenu.add(0, 20, 0, R.string.downloadTiles)
            toolsMenu.add(0, 31, 0, R.string.menu_zoom_to_layer)
            toolsMenu.add(0, 43, 0, R.string.menu_layer_icon)
            toolsMenu.add(0, 324, 0, R.string.menu_grid_latlon)
            toolsMenu.add(0, 325, 0, R.string.menu_grid_utm)
            toolsMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        menu.add(0, 3, 0, R.string.settings)
        val dataMenu = menu.addSubMenu(0, 320, 0, R.string.export)
        dataMenu.add(0, 321, 0, R.string.menu_print)
        dataMenu.add(0, 323, 0, R.string.menu_save_map_image)
        dataMenu.add(0, 32, 0, R.string.menu_export_layers)
        dataMenu.add(0, 21, 0, R.string.import_data)
        dataMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 5, 0, R.string.basemap_nav_help)
        menu.add(0, 23, 0, R.string.menu_tutorial)
        menu.add(0, 311, 0, R.string.menu_feedback)
        menu.add(0, 310, 0, R.string.menu_send_log)
        val menuExtensions = ActivityRegistry.getConfig(this).getMenuExtensions(this)
        if (menuExtensions != null) {
            val iterator = menuExtensions.iterator()
            if (iterator.hasNext()) {
                // entries of this list are not handled and fail here
                iterator.next()
                throw NullPointerException()
            }
        }
        menu.add(0, 38, 0, R.string.about)
        return true
    }

    /**
     * Removes every listener this activity registered, releases the overlays and map view, and
     * shuts the tile cache down only when the activity is finishing rather than being recreated.
     */
    override fun onDestroy() {
        destroyed = true
        layerManager.setLayerChangeListener(null)
        controlsHelper?.dispose()
        if (legendRegistered) {
            val fragment = legendFragment
            if (fragment != null) {
                routeManager.removeListener(fragment)
                trackManager.removeListener(fragment)
                waypointManager.removeListener(fragment)
                legendRegistered = false
            }
        }
        overlayManager?.release()
        mapView.release()
        unregisterNetworkCallback()
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        if (isFinishing) {
            val appConfig = ActivityRegistry.getConfig(this)
            appConfig.getTileCacheManager(application).shutdown()
            AppStorageHelper.cleanupOnExit(this)
        }
        activityTracker?.unregister(this)
        super.onDestroy()
    }
    /**
     * Back goes through a fixed order: tutorial, left drawer, right drawer, right panel, other
     * embedded fragments, gesture handler; only then the exit check.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        val FRAMEWORK_TUTORIAL_TAG = "frg_tut"

        when (keyCode) {
            KeyEvent.KEYCODE_SEARCH -> {
                gestureHandler?.let {
                    if (!it.isPickModeActive()) {
                        gestureHandler?.startPickActionMode()
                    }
                }
                return true
            }

            KeyEvent.KEYCODE_L -> {
                drawerLayout.openDrawer(Gravity.RIGHT)
                return true
            }

            KeyEvent.KEYCODE_BACK -> {
                // if a tutorial is being shown - this always gets closed
                val fragmentManager = supportFragmentManager
                // The tutorial is removed with its own animations and the press ends there.
                val tutorialFragment: Fragment? = fragmentManager.findFragmentByTag(FRAMEWORK_TUTORIAL_TAG)
                if (tutorialFragment != null) {
                    val ft = fragmentManager.beginTransaction()
                    ft.setCustomAnimations(
                        AnimRes.tutorialEnter,
                        AnimRes.tutorialExit
                    )
                    ft.remove(tutorialFragment)
                    ft.commit()
                    return true
                }

                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT)
                    return true
                }
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                }

                val rightPanelFragment = fragmentManager.findFragmentByTag("emb.frag.right")
                if (rightPanelFragment != null) {
                    val ft = fragmentManager.beginTransaction()
                    ft.setCustomAnimations(AnimRes.rightPanelEnter, AnimRes.rightPanelExit)
                    ft.remove(rightPanelFragment)
                    ft.commit()
                    return true
                }

                if (removeFragmentByTags("emb.frag.left", "emb.frag", "emb.frag.right", "dialog", "layerToggle")) {
                    return true
                }

                if (gestureHandler?.onBackPressed() == true) {
                    return true
                }

                // With tracking stopped the first press shows a toast and the second exits; while
                // tracking runs, false leaves back to the system.
                return if (isTrackingStopped()) {
                    if (exitPending) {
                        stopTrackingAndExit()
                    } else {
                        Toast.makeText(this, StringIds2.pressBackAgainToExit, Toast.LENGTH_SHORT).show()
                        exitPending = true
                    }
                    true
                } else {
                    false
                }
            }
        }

        // Keys not handled above go through the shortcuts before the superclass.
        if (handleKeyShortcut(keyCode, event)) return true

        return super.onKeyDown(keyCode, event)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly; the activity's own intent keeps the one it started
        // with.
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            11 -> {
                // Route editing needs a licence; without one the default info dialog is shown.
                if (AppStorageHelper.isLicensed(application).not()) {
                    (AppStorageHelper::showDefaultInfoDialog)(this)
                } else {
                    gestureHandler?.startNewRouteEditing()
                }
                return true
            }

            15 -> {
                // Shows the position info of the data fields; onPrepareOptionsMenu offers this
                // item only while tracking.
                datafieldContainer?.attachPositionInfo()
                return true
            }

            DIALOG_REQUEST_CODE_LOCATION_SEARCH -> {
                // The entered term comes back through onDialogResult, which runs the search.
                val dlg = UnitPickerDialog()
                dlg.arguments = Bundle().apply {
                    putString("title", getString(R.string.search))
                    putBoolean("text_input", true)
                    putInt("action", DIALOG_REQUEST_CODE_LOCATION_SEARCH)
                    putParcelable("returnData", Intent().putExtra("searchLoc", lastLocation))
                }
                DialogHelper.showDialog(this, dlg)
                return true
            }

            12 -> {
                openTripMaster()
                return true
            }

            6 -> {
                val p = mapView.getMapCenter()
                // A geo URI of the map centre lets any installed map app open the same place.
                val location = Uri.parse("geo:${p.latitude},${p.longitude}")
                val intent = Intent(Intent.ACTION_VIEW, location)
                startActivity(intent)
                return true
            }

            46 -> {
                // The map is rendered to a PNG on the IO dispatcher and shared with the file's
                // name as the title.
                CoroutineScope(Dispatchers.Main).launch {
                    val existingFile =
                        withContext(Dispatchers.IO) { prepareRenderFile(this@BaseMapActivity2) }
                    ShareHelper.share(
                        this@BaseMapActivity2,
                        existingFile,
                        null,
                        if (!existingFile.name.isBlank()) existingFile.name.trim() else getString(
                            CommonStrings.defaultTitle
                        )
                    )
                }

                return true
            }

            3 -> {
                startOptions()
                return true
            }

            5 -> {
                startHelpActivity()
                return true
            }

            321 -> {
                printView()
                return true
            }

            23 -> {
                showTutorial(0)
                return true
            }

            38 -> {
                DialogHelper.show(this, AboutDialog())

                return true
            }

            18 -> {
                // The layer state is refreshed only when every network and layer check passes.
                if (checkNetworkAndLayer()) {
                    refreshMapState()
                }

                return true
            }

            21 -> {
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.putExtra("start.dir", AppStorageHelper.getStorageRoot(this).absolutePath)
                // The picked file returns under request code 21, which onActivityResult hands to
                // the wizard.
                startActivityForResult(intent, 21)
                return true
            }

            19 -> {
                startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))
                return true
            }

            20 -> {
                val layer = mapView.tiledMapLayer
                // Tile downloading is offered only for a cached tile layer, with its bounding box
                // and zoom range as arguments.
                if (layer is CachedTileLayer) {
                    val dlgFrg = CacheDownloadDialog()

                    val args = Bundle()
                    args.putString("msg", getString(StringIds2.downloadTiles) + "?")
                    args.putParcelable("bbox", layer.bbox)
                    args.putInt("minz", layer.minZoomLevel)
                    args.putInt("maxz", layer.maxZoomLevel)
                    dlgFrg.arguments = args

                    DialogHelper.show(this, dlgFrg)
                }
                return true
            }

            22 -> {
                startActivity(Intent(this, ImageGridViewFragmentActivity::class.java))
                return true
            }

            1 -> {
                refreshMapState()
                return true
            }

            2 -> {
                showTrackingInfo()
                return true
            }

            300 -> {
                gestureHandler?.startPickActionMode()
                return true
            }

            35 -> {
                // With tracking available the waypoint is stored at the map centre at once;
                // otherwise a placement mode starts.
                if (isTrackingAvailable()) {
                    addWaypointAtMapCenter()
                } else {
                    gestureHandler?.startAddWaypointMode()
                }
                return true
            }

            325 -> {
                val overlay = overlayManager?.getOverlay(12) as GridOverlay?
                overlay?.setCoordType(GridOverlay.CoordType.UTM)
                mapView.redraw()
                return true
            }

            324 -> {
                val overlay = overlayManager?.getOverlay(12) as GridOverlay?
                overlay?.setCoordType(GridOverlay.CoordType.LATLON)
                mapView.redraw()
                return true
            }

            160914 -> {
                // start navigating to the single waypoint of the route overlay when it is close to the last known location
                val om = overlayManager
                if (om != null && om.isOverlayReady(10)) {
                    val location = LocationUtil.getCurrentLocation(this)
                    if (location != null) {
                        val routeOverlay = overlayManager?.getOverlay(10) as P2PRouteOverlay
                        if (routeOverlay.mode == 1) {
                            val ids = routeOverlay.waypointIds
                            if (ids.size == 1) {
                                val wpId = ids.first()
                                val wp = waypointDatabaseLazy.value.getWaypoint(wpId)
                                // Navigation starts only when the waypoint lies within 1000.0 of
                                // the current location by GeoUtils.distance; otherwise the
                                // superclass handles the item.
                                if (wp != null && GeoUtils.distance(GeoPoint.fromLocation(location), wp) <= 1000.0) {
                                    trackingService?.startWaypointNavigation(wpId)
                                    return true
                                }
                            }
                        }
                    }
                }
                return super.onOptionsItemSelected(item)
            }

            31 -> {
                val layer = mapView.tiledMapLayer
                if (layer is CachedTileLayer) {
                    // Fits the map to the cached layer and outlines its bounding box.
                    zoomToLayer(layer)
                    mapView.addOverlay(BoundingBoxOverlay(this, layer.bbox))
                    mapView.redraw()
                }
                return true
            }

            32 -> {
                try {
                    // Without external storage the item is consumed and nothing is exported.
                    val externalFilesDir = getExternalFilesDir(null) ?: return true
                    Toast.makeText(
                        this,
                        layerManager.exportLayers(externalFilesDir).absolutePath,
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: IOException) {
                    Logger.logException(e)
                }
                return true
            }

            42 -> {
                try {
                    trackingService?.setSimulatedLocation(14.4200, 11780.0, 23.0, 23.0)
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }

                return true
            }

            26 -> {
                overlayManager?.getOverlay(102)
                mapView.redraw()

                return true
            }

            43 -> {
                val dlgFrg = LayerIconDialogFragment()
                val args = Bundle()
                args.putInt("zoom", mapView.zoomLevel)
                args.putParcelable("cp", mapView.getMapCenter())
                args.putLong("tc_id", mapView.tiledMapLayer?.expirationMillis ?: -1)
                dlgFrg.arguments = args
                DialogHelper.show(this, dlgFrg)

                return true
            }

            44 -> {
                val embeddedFragment = supportFragmentManager.findFragmentByTag("frag_44")
                val ft = supportFragmentManager.beginTransaction()
                if (embeddedFragment != null) {
                    // The item toggles the embedded fragment: removed when present, added to the
                    // root view otherwise.
                    ft.remove(embeddedFragment)
                } else {
                    ft.add(rootView.id, EmbeddedFragment(), "frag_44")
                }
                ft.commit()
                return true
            }

            33 -> {
                // Toggles the right drawer.
                if (!drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    drawerLayout.openDrawer(Gravity.RIGHT)
                else
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                return true
            }

            45 -> {
                mapView.hasDebugOption(3)
                mapView.redraw()
                return true
            }

            28 -> {
                overlayManager?.getOverlay(12)
                return true
            }

            27 -> {
                overlayManager?.getOverlay(103)
                return true
            }

            37 -> {
                WizardLauncher.start(this)
                return true
            }

            39 -> {
                gestureHandler?.activate()
                return true
            }

            326 -> {
                val bbox = mapView.getBoundingBox()
                Logger.debug("bbox: $bbox")
                return true
            }

            16 -> {
                val w = mapView.width
                val h = mapView.height
                try {
                    // Renders the map at its current size into render.png in the cache folder and
                    // reports the path.
                    val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    mapView.drawToBitmapAtCenter(bm)
                    val f = File(cacheDir, "render.png")

                    FileOutputStream(f).use {
                        bm.compress(Bitmap.CompressFormat.PNG, 100, it)
                        bm.recycle()
                    }

                    Toast.makeText(
                        this,
                        "Rendered map to ${f.absolutePath}",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    Logger.logException(e)
                }

                return true
            }

            // Consumed without action.
            34 -> {
                return true
            }
            // --- Feedback start ---
            /**
             * Internal menu-id for getting feedback from user.
             */
            311 -> {
                FeedbackHelper.sendFeedback(this)
                return true
            }

            310 -> {
                val logfile = Logger.logFile

                if (logfile?.exists() == true) {
                    try {
                        // copy the log file to a name containing the current date
                        val calendar = Calendar.getInstance()
                        // Calendar months start at 0, so one is added: 5 March gives a name ending
                        // "-3-5.log".
                        val name = "atlsend-" + calendar.get(Calendar.YEAR) + "-" +
                                (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + ".log"

                        val f = ShareHelper.getFileFor(this, name)
                        FileUtils.copy(logfile, f)

                        ShareHelper.sendEmail(
                            this, f,
                            "", logfile.name, "", "text/plain"
                        )
                        // The log is deleted after the email intent has been started with the
                        // copy.
                        Logger.deleteLogFile()

                    } catch (e: IOException) {
                        Logger.logException(e)
                        Toast.makeText(
                            this,
                            ErrorFormatter.format(e),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(this, "No log file yet.", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            // --- Feedback end ---

            323 -> {
                saveView(getPrintFile())
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears the registry fields after the resume that applied them, so the next resume sees only
     * changes made while paused. The service is unbound and the map state saved; when finishing,
     * the shared singletons are cleared as well.
     */
    override fun onPause() {
        super.onPause()
        Logger.log("TileMapActivity: onPause()")

        WaypointRegistry.lastPinTime = -1L
        WaypointRegistry.deletedRouteIds = null
        WaypointRegistry.deletedWaypointIds = null

        unbindTrackingService()
        savePreferences()

        datafieldContainer?.stopUpdates()
        lifecycleHelper?.onPause()
        if (isFinishing) {
            Logger.log("TileMapActivity: shutDown()")
            CacheDownloader.clearInstance()
            WaypointDatabase.clearInstance()
            TrackDatabase.clearInstance()
            RouteStore.clearInstance()
            CachedMapRepository.clearInstance()
            SearchManager.clearInstance()
            ActivityRegistry.clearInstance()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        // The position info item is offered only while tracking runs and the data fields are not
        // shown.
        menu.findItem(15)?.isVisible =
            !isTrackingStopped() && datafieldContainer?.shown == false

        return true
    }

    /**
     * Reads the keys written by onSaveInstanceState; the sync flags are restored only when data
     * fields were showing.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger.log("TileMapView: onRestoreInstanceState()")
        overlayManager?.restoreState(this, savedInstanceState)

        if (savedInstanceState.containsKey("bkey.prev.layer.id")) {
            pendingId = savedInstanceState.getLong("bkey.prev.layer.id")
        }
        if (savedInstanceState.containsKey("bkey.need_check_loc_sync")) {
            datafieldShowing = savedInstanceState.getBoolean("bkey.need_check_loc_sync")
            if (datafieldShowing) {
                autoCenter = savedInstanceState.getBoolean("bkey.map_in_sync")
                trackUp = !savedInstanceState.getBoolean("bkey.map_northup")
            }
        }
        gestureHandler?.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        Logger.log("TileMapActivity: onResume()")

        // The service is bound unless a panel is open; the bind result is kept so
        // unbindTrackingService only unbinds a started binding.
        if (!panelOpen) {
            serviceBindRequested = bindService(
                Intent(this, TrackingService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE,
            )
        }

        overlayManager?.let { mgr ->
            val pinned = WaypointRegistry.lastPinTime

            // A waypoint id pinned on another screen is added to the map; -1 means none.
            if (pinned != -1L) {
                mgr.addWaypoint(this, pinned)
            }
            WaypointRegistry.deletedWaypointIds?.let { mgr.onWaypointsDeleted(it) }
            WaypointRegistry.deletedRouteIds?.let { mgr.onRoutePointsDeleted(it) }
        }

        if (WaypointRegistry.lastUnpinTime != -1L) {
            overlayManager?.let { ovlMgr ->

                WaypointDatabase.getInstance(this)
                    .getWaypoint(WaypointRegistry.lastUnpinTime)
                    ?.let {
                        (ovlMgr.getOverlay(2) as WaypointOverlay).add(it)

                        if (ovlMgr.isOverlayReady(24)) {
                            ovlMgr.removeOverlay(24)
                        }

                        mapView.redraw()
                    }
            }
            WaypointRegistry.lastUnpinTime = -1L
        }

        // Update waypoints on the map
        overlayManager?.let { ovlMgr ->

            if (WaypointRegistry.pinnedWaypoints.isNotEmpty()) {
                val wpOverlay = ovlMgr.getOverlay(2) as WaypointOverlay
                // The pinned list holds nullable items; each is asserted non-null as it is added.
                WaypointRegistry.pinnedWaypoints.forEach { wpOverlay.add(it!!) }
            }

            if (WaypointRegistry.unpinnedWaypoints.isNotEmpty()) {
                val wpOverlay = ovlMgr.getOverlay(2) as WaypointOverlay
                WaypointRegistry.unpinnedWaypoints.forEach { wpOverlay.removeById(it.id) }
            }
        }

        // A pending back-to-exit is forgotten after the activity was away.
        exitPending = false

        // Zoom controls are updated only once the map has been positioned.
        if (hasValidCenter) {
            onZoomChanged(mapView.zoomLevel)
        }

        lifecycleHelper?.onResume()

        ActivityRegistry.getInstance(this).let {
            // A pending message is shown first and cleared; a pending layer state then waits until
            // a resume with no message.
            if (it.pendingMessage != null) {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("msg", it.pendingMessage)
                        putBoolean("bt.neg.visible", false)
                    }
                }.also { dialog -> DialogHelper.showDialog(this, dialog) }
                it.pendingMessage = null
            } else if (pendingLayerState != null) {
                showPendingLayerDialog()
            }
        }
    }

    /**
     * The data-field sync flags are saved only while data fields are showing;
     * onRestoreInstanceState reads them under the same condition.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        overlayManager?.saveState(outState)
        mapView.tiledOverlay?.let {
            outState.putLong("bkey.overlay.id", it.expirationMillis)
        }

        if (pendingId != -1L) {
            outState.putLong("bkey.prev.layer.id", pendingId)
        }

        // check if we need to remember to sync the map
        if (datafieldShowing) {
            outState.putBoolean("bkey.need_check_loc_sync", true)
            outState.putBoolean("bkey.map_in_sync", autoCenter)
            outState.putBoolean("bkey.map_northup", !trackUp)

        }

        gestureHandler?.saveState(outState)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, s: String?) {
        if (preferences == null) return
        if (s == null) return

        // A toolbar position change recreates the activity so the other layout is used; only the
        // gesture handler still hears of it.
        if (s == "map_tb_bottom") {
            toolbarAtBottom = preferences.getBoolean(s, false)
            recreate()
            gestureHandler?.onPreferenceChanged(preferences, s)
            return
        }

        when (s) {
            "cb_zoom_animation" -> mapView.showZoomAnimation = preferences.getBoolean(
                "cb_zoom_animation",
                true
            )
            "cb_dovl_on_zoom" -> mapView.setFeature(32, preferences.getBoolean(s, true))
            "cb_units_compass_list", "cb_units_list" -> {
                val ovlMgr = overlayManager
                // The units overlay is told only when it is ready.
                if (ovlMgr?.isOverlayReady(24) == true) {
                    (ovlMgr.getOverlay(24) as UnitsOverlay?)?.onUnitsChanged()
                }
            }
            "pref_list_map_orientation" -> trackUp =
                preferences.getString("pref_list_map_orientation", "track_up") == "track_up"
            "map.scale" -> if (mapView.isZoomEnabled) setZoomScale(preferences.getFloat("map.scale", 1f))
            "cb_tap_zoom" -> mapView.setTapZoomEnabled(preferences.getBoolean(s, false))
            "cb_scale" -> {
                // Turning the scale bar off removes overlay 25; turning it on creates it and
                // places it.
                if (preferences.getBoolean(s, false)) {
                    updateScaleBar()
                } else {
                    overlayManager?.removeOverlay(25)
                }
            }
            "pref_list_map_zoombuttons_type" -> {
                val type = preferences.getString(s, "normal")
                zoomControls.setType(if (type == "large") SMZoomControls.ZoomType.Large else SMZoomControls.ZoomType.Normal)
            }
            "cb_overzoom" -> mapView.setFeature(ScreenTileMapView2.FEATURE_OVERZOOM, preferences.getBoolean(s, true))
            "cb_keep_display_active" -> mapView.setKeepScreenOn(preferences.getBoolean(s, false))
            "cb_map_pinch_rotate" -> mapView.setFeature(8, preferences.getBoolean(s, true))
        }

        // Every change the when block accepts, and any other key too, reaches the gesture handler
        // and redraws the map.
        gestureHandler?.onPreferenceChanged(preferences, s)

        mapView.redraw()
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        // Taps go to the gesture handler: a drawn item under the tap opens its sheet, else the
        // tap handlers run. Without one, false is returned so the event is not consumed.
        return gestureHandler?.let { it.onTouchEvent(event) || it.onMapLongPress(event) || it.onSingleTap(event.x, event.y) } ?: false
    }

    /**
     * The info button and the tracking item of the options menu follow the tracking state.
     */
    private fun updateTrackingStatus(state: Int, previousState: Int) {
        // The overlays of the session (live track, go-to target, route) follow the state bits and
        // the service's capabilities (512 go-to target, 1024 route).
        overlayManager?.onTrackingUpdate(trackingService, state or (trackingService?.capabilities ?: 0), previousState)
        // A route the service navigates that the map has not shown yet (one followed from the
        // route list) is shown now.
        if (overlayManager != null) trackingService?.getNavigableRoute()?.takeIf { it !== shownNavigationRoute }?.let { showNavigationRoute(it) }
        // A route shown that the service no longer navigates (ended from the tracking menu or with
        // back) goes off the map with its status panel.
        trackingService?.takeIf { shownNavigationRoute != null && it.getNavigableRoute() == null }?.let {
            shownNavigationRoute = null
            gestureHandler?.removeNavSupsFragment()
            overlayManager?.removeOverlay(29)
        }
        // The info button visibility and the menu follow the new state; the menu is rebuilt only
        // when the state changed.
        updateInfoButtonVisibility(state)
        if (state != previousState) {
            invalidateOptionsMenu()
        }
    }

    /**
     * The tracking state just raised flag 128: the data fields of the recording are shown.
     */
    private fun onStateFlagSet() {
        applyDatafieldVisibility(0, true, ModeKeyResolver.MapMode.Track)
    }

    /**
     * Opens the tracking menu, the submenu TrackingActivity builds into the options menu.
     */
    private fun showTrackingInfo() {
        // Without the tracking submenu nothing is opened.
        val subMenu = getOptionsSubMenu() ?: return
        toolbar.menu.performIdentifierAction(subMenu.item.itemId, 0)
    }

    /**
     * Follows the own position again (true), or stops following it and offers the sync button.
     */
    private fun setAutoCenter(enabled: Boolean) {
        autoCenter = enabled
        if (enabled) {
            hideLocationSyncButton()
            // Re-centres at once on the last fix, if any, instead of waiting for the next one.
            lastLocation?.let { mapView.setMapCenter(it) }
            mapView.postInvalidate()
        } else {
            enableTrackingServiceActionButtons()
        }
    }

    /**
     * Visibility is read on the calling thread, and GONE is set on the UI thread.
     */
    private fun hideView(view: View) {
        if (view.visibility == View.VISIBLE) {
            runOnUiThread {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * The flag is stored after the animation has been started.
     */
    private fun setControlsVisible(visible: Boolean) {
        if (visible) {
            showZoomControls()
        } else {
            hideZoomControls()
        }
        controlsVisible = visible
    }

    /**
     * The zoom scale label shows the base scale while it differs from 1, the over-zoom label the
     * over-zoom step while there is one.
     */
    private fun updateZoomLabels(scale: Float, overZoomStep: Int) {
        // A scale of 1.5 shows "x1.5" in the default locale's number format; a step of 2 shows
        // "+2".
        tvZoomScale.text = if (scale != 1f) String.format("x%.1f", scale) else ""
        if (overZoomStep > 0) {
            tvOverZoom.text = "+$overZoomStep"
            tvOverZoom.visibility = View.VISIBLE
        } else {
            tvOverZoom.visibility = View.GONE
        }
    }

    private fun setNorthUpButtonState(button: NorthUpButton) {
        // The button's north-up mode is the opposite of track-up.
        button.setNorthUpMode(!trackUp)
        button.postInvalidate()
    }

    private fun enableOverlayControl() {
        // The opacity toggle is enabled only while a tiled overlay is set.
        btToggleOverlayOpacity.isEnabled = mapView.tiledOverlay != null
    }

    /**
     * Puts the overlay opacity switcher and the legend in step with the tiled overlay.
     */
    private fun refreshTiledOverlayItem() {
        updateOverlayVisibility(mapView.tiledOverlay)
        legendFragment?.updateLegend()
    }

    /**
     * The layer id, the legend and the options menu follow the new base layer.
     */
    private fun onMapLayerChanged(layer: TiledMapLayer) {
        currentLayerId = layer.expirationMillis
        legendFragment?.updateLegend()
        invalidateOptionsMenu()
    }

    /**
     * The opacity switcher and the legend follow the overlay; null hides the switcher.
     */
    private fun onOverlayLayerChanged(layer: TiledMapLayer?) {
        updateOverlayVisibility(layer)
        legendFragment?.updateLegend()
    }

    /**
     * The layer the map opens with has been loaded (before the map view is initialized with it).
     */
    private fun onLayerLoaded(layer: TiledMapLayer) {
        currentLayerId = layer.expirationMillis
        // A layer not yet loaded starts its download with the activity as both arguments.
        if (!layer.isLoaded) layer.startDownload(this, this)
    }

    /**
     * Loads the layer the map opens with (off the main thread); the holder collects what went
     * wrong.
     */
    private fun loadInitialLayer(layerId: Long): Pair<TiledMapLayer?, TileResultHolder> {
        val errorReport = TileResultHolder()
        // Runs on the default dispatcher from onCreate; a failed load gives a null layer with the
        // errors in the holder.
        val layer = layerManager.getLayer(this, layerId, errorReport)
        return Pair(layer, errorReport)
    }

    /**
     * The opacity is kept per overlay; switchTiledOverlay applies it again.
     */
    private fun saveOverlayOpacity(layer: TiledMapLayer, opacity: Float) {
        // Saved under the layer's id, the same key switchTiledOverlay reads when the overlay is
        // set again.
        preferences.edit().putFloat("map.overlay.opacity.${layer.expirationMillis}", opacity).apply()
    }

    /**
     * Refreshes the legend and redraws the map.
     */
    private fun updateMapViews() {
        legendFragment?.updateLegend()
        mapView.redraw()
    }

    /**
     * The projection changed: the base layer and the overlay are loaded again in it.
     */
    private fun updateTileLayer(resetZoom: Boolean, center: GeoPoint3?) {
        // The base layer is reloaded first; centre and zoom are set after it.
        mapView.reloadTiledMapLayer()
        if (center != null) {
            mapView.setMapCenter(center)
        }
        if (resetZoom) {
            mapView.tiledMapLayer?.let { zoomToLevel(it.minZoomLevel) }
        }
        mapView.redraw()
    }

    /**
     * Shows the scale bar overlay and puts it at its place above the data fields.
     */
    private fun updateScaleBar() {
        // Overlay 25 is created if missing and enabled before it is positioned.
        overlayManager?.getOrCreateOverlay(25)?.setEnabled(true)
        updateScalebarPosition()
    }

    private fun zoomToLayer(layer: CachedTileLayer) {
        // Fits the map to the layer's bounding box within the layer's zoom range.
        showBbox(layer.bbox, layer.minZoomLevel, layer.maxZoomLevel)
    }

    private fun inflateDatafields() {
        // The container is created only once; later calls keep the existing one.
        if (datafieldContainer != null) return
        // Inflated without attaching so the container can be cast and then added to the root
        // explicitly.
        val container = layoutInflater.inflate(R.layout.map_datafields, rootView, false) as OnMapDatafieldContainer
        rootView.addView(container)
        datafieldContainer = container
    }

    /**
     * Inflates and binds the data fields for the mode.
     */
    private fun showDatafields(mode: ModeKeyResolver.MapMode) {
        setupDatafields(mode)
    }

    /**
     * Shows the given waypoints (objects or ids) on the map and fits the map to them.
     */
    private fun showWaypointsAndFit(items: List<*>?) {
        // Long ids win: when the list holds any Long, only those go to showWaypointMarkers and
        // Waypoint objects are ignored.
        if (items.isNullOrEmpty()) return
        val ids = items.filterIsInstance<Long>().toLongArray()
        if (ids.isNotEmpty()) {
            showWaypointMarkers(ids, true)
            return
        }
        val waypoints = items.filterIsInstance<Waypoint>()
        val overlay = getOverlayController()?.getOverlay(2) as WaypointOverlay? ?: return
        waypoints.forEach { overlay.add(it) }
        // Waypoint objects are drawn directly and the map fitted one level further out than their
        // bounding box.
        zoomToBbox(BoundingBox.fromPoints(waypoints), -1)
        mapView.redraw()
    }

    private fun prepareSearchResultDisplay() {
        // Overlay 28 is created if missing and enabled before results are placed on it.
        getOverlayController()?.getOrCreateOverlay(28)?.setEnabled(true)
    }

    /**
     * Puts the results on the waypoint and search-result overlays and gives the centre and zoom
     * that show them (WaypointSorter); [onSingle] gets the result when there is only one.
     */
    private fun locateSearchResult(results: List<SearchResult>, ctx: BaseMapActivity2, onSingle: (SearchResult) -> Unit): CenterZoom? {
        // The holder is filled by WaypointSorter when there is a single result and handed to
        // onSingle after the sorter finishes.
        val single = Ref.ObjectRef<SearchResult?>()
        val cz = WaypointSorter(results, ctx, single).run()
        single.element?.let(onSingle)
        return cz
    }

    /**
     * Called on the IO dispatcher: the database read happens there and the overlay and map changes
     * are posted to the UI thread; unknown ids do nothing.
     */
    private fun showWaypointFromId(ctx: BaseMapActivity2, wpId: Long) {
        val wp = WaypointDatabase.getInstance(ctx).getWaypoint(wpId) ?: return
        ctx.runOnUiThread {
            (getOverlayController()?.getOverlay(2) as WaypointOverlay?)?.add(wp)
            mapView.setMapCenter(wp)
            mapView.redraw()
        }
    }

    /**
     * Renders the map into a PNG in the cache folder for sharing.
     */
    private fun prepareRenderFile(ctx: BaseMapActivity2): File {
        // The bitmap has the map view's size; map.png in the cache folder is overwritten each
        // time, and the bitmap is recycled after compression.
        val bm = Bitmap.createBitmap(ctx.mapView.width, ctx.mapView.height, Bitmap.Config.ARGB_8888)
        ctx.mapView.drawToBitmapAtCenter(bm)
        val f = File(ctx.cacheDir, "map.png")
        FileOutputStream(f).use {
            bm.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        bm.recycle()
        return f
    }

    /**
     * Ids of the waypoints pinned to the map, which the waypoint overlay shows.
     */
    private fun queryPinnedWaypointIds(): LongArray =
        waypointManager.queryWaypoints("pinned=?", arrayOf("1")).map { it.id }.toLongArray()

    /**
     * Runs the location search over the shown map area (off the main thread): the results of all
     * providers, nearest category first.
     */
    private fun searchLocations(ctx: Context, term: String, activity: BaseMapActivity2, location: Location?): List<SearchResult> {
        // The search covers the map's current bounding box and the given location; the results of
        // every returned response are joined into one list.
        return SearchManager.getInstance(ctx).search(ctx, term, activity.mapView.getBoundingBox(), location).flatMap { it.results }
    }
}
