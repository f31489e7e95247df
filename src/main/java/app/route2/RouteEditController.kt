/*
 * Runs a contextual action mode for drawing a new route or editing a stored one on the map.
 * onCreateActionMode builds the menu, the distance view and the spot marker, takes the route-edit
 * overlay (id 9) from the overlay manager and, when routeId is not -1, loads that route's points
 * and fits the map to them. Touch and menu handlers change the overlay, then update the distance
 * text and invalidate the mode so that onPrepareActionMode re-reads the overlay's undo, redo,
 * history and selection state. onDestroyActionMode saves pending edits unless finishedByUser is
 * set, then removes the overlay and the added views and clears active. The handlers read
 * editRouteOverlay, which is lateinit and assigned in onCreateActionMode, so startActionMode has
 * to come first.
 */
package app.route2

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.core.view.isVisible
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteEditOverlay
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.ui.AProgressbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import theme.CommonStrings
import app.navigation.overlay.RouteProviderLookup
import app.routes.RouteStore
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.PolylineEncoder
import app.geo.UnitConverter
import app.dialog2.ConfirmDialog
import app.dialog2.WaypointPickerDialog
import app.waypoints.PolylineOverlay
import app.waypoints.WaypointOverlay
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.RouteResponse
import sensors.Waypoint
import routing.RouteSearchResult

/**
 * A routeId of -1 means a new route; any other value makes onCreateActionMode load that route's
 * points from RouteStore, and saveRoute reuse its RouteInfo.
 */
class RouteEditController(private val mapActivity: BaseMapActivity2, private val routeId: Long = -1) :
    ActionMode.Callback, RouteEditOverlay.MapViewProvider {

    private val appContext = mapActivity.applicationContext
    private lateinit var editRouteOverlay: RouteEditOverlay
    private var routeSearchResult: RouteSearchResult? = null
    private var route: RouteInfo? = null
    private lateinit var distanceText: TextView
    var actionMode: ActionMode? = null
        private set
    /**
     * Set by finishWithoutSave and by menu item 10; while true, onDestroyActionMode skips the
     * automatic save.
     */
    private var finishedByUser = false
    /**
     * While true, edits go through applyRoundTripSelection instead of refreshActionMode, and
     * saveRoute builds no RouteResponse and shows the not-saved snackbar.
     */
    private var roundTrip = false
    /**
     * Records that this controller enabled the waypoint overlay (id 2), so onDestroyActionMode
     * disables it only in that case.
     */
    private var waypointOverlayEnabled = false
    private val routeMeasure = MeasureValue()
    /**
     * Gates isTouchingSpot, handleSingleTap and handleTouchUp; cleared in the finally block of
     * onDestroyActionMode.
     */
    private var active = false

    private lateinit var bottomSheetView: View
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private lateinit var cbOption: CheckBox
    private lateinit var progressBar: AProgressbar
    private lateinit var spinnerOption: Spinner
    private lateinit var containerRoundTrip: View
    private lateinit var cbRoundTrip: CheckBox
    private lateinit var spinnerRoundTripDistance: Spinner
    private lateinit var spotView: ImageView

    init {
        RouteProviderLookup.findDefaultProvider(appContext)
        // active is already true after construction, so isActive reports true even before
        // startActionMode has created the mode.
        active = true
    }

    /**
     * The spinner's selected item text is parsed as a double, so "5" gives a distance of 5.0 that
     * is passed on with the checkbox state.
     */
    private fun applyRoundTripSelection() {
        val roundTrip = cbRoundTrip.isChecked
        val distance = spinnerRoundTripDistance.selectedItem.toString().toDouble()
        setRoundTripParams(roundTrip, distance)
    }

    private fun setRoundTripParams(roundTrip: Boolean, distance: Double) {
    }

    /**
     * Fewer than two points returns without any message. Otherwise a loaded route keeps its
     * RouteInfo, and a new one gets routeId and a unique default name from RouteStore. closeChoice
     * is passed on to the route dialog: onDestroyActionMode passes true, the save menu item false.
     */
    private fun saveRoute(closeChoice: Boolean) {
        if (editRouteOverlay.pointCount < 2) return

        val route = this.route ?: RouteInfo(
            routeId, RouteStore.getInstance(appContext).getUniqueName(appContext.getString(CommonStrings.defaultRouteName))
        )
        val routeResponse = if (!roundTrip) {
            RouteResponse(route, editRouteOverlay.routePoints)
        } else {
            null
        }

        if (routeResponse != null) {
            // If the activity has no gestureHandler, the safe call skips the dialog and nothing is
            // saved.
            mapActivity.gestureHandler?.showRouteDialog(closeChoice, routeResponse)
        } else {
            Snackbar.make(mapActivity.rootView, CommonStrings.routeNotSaved, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * invalidate makes the framework call onPrepareActionMode again, so the save, undo, redo and
     * delete items follow the overlay's new state.
     */
    private fun refreshActionMode() {
        updateDistanceText()
        actionMode?.invalidate()
    }

    /**
     * Formats the overlay's current routeDistance through routeMeasure into the distance string;
     * distanceText exists only after onCreateActionMode has inflated it.
     */
    private fun updateDistanceText() {
        distanceText.text = mapActivity.getString(
            StringIds2.distanceFormat,
            UnitConverter.formatDistance(editRouteOverlay.routeDistance, routeMeasure).format(appContext)
        )
    }

    /**
     * Returns true when the overlay selected a route point near the screen position x, y; when
     * inactive, it always returns false without touching the overlay.
     */
    fun isTouchingSpot(x: Float, y: Float): Boolean {
        return if (active) {
            editRouteOverlay.selectPointAt(x, y, mapActivity.mapView)
        } else false
    }

    /**
     * Returns whether the overlay consumed the tap. With roundTrip set, a tap that leaves three
     * points recomputes the round trip, while one that leaves a single point only refreshes the
     * display.
     */
    fun handleSingleTap(e: MotionEvent): Boolean {
        if (!active) return false

        if (editRouteOverlay.onTap(e, mapActivity.mapView)) {
            if (roundTrip && editRouteOverlay.pointCount > 1) {
                applyRoundTripSelection()
            } else {
                refreshActionMode()
            }
            return true
        }

        return false
    }

    /**
     * Every drag event goes to the overlay, but the refresh runs only on ACTION_UP, so it happens
     * once when the finger lifts and not on each ACTION_MOVE.
     */
    fun handleTouchUp(e: MotionEvent): Boolean {
        if (!active) return false

        if (editRouteOverlay.onDrag(e, mapActivity.mapView)) {
            if (e.action == MotionEvent.ACTION_UP) {
                if (roundTrip) {
                    applyRoundTripSelection()
                } else {
                    refreshActionMode()
                }
            }
            return true
        }

        return false
    }

    /**
     * Leaves finishedByUser unchanged, so onDestroyActionMode still autosaves when the overlay has
     * edit history.
     */
    fun finishMode() {
        actionMode?.finish()
    }

    fun finishWithoutSave() {
        finishedByUser = true
        actionMode?.finish()
    }

    override fun getMapView(): ScreenTileMapView2 {
        return mapActivity.mapView
    }

    fun getRouteId() = routeId

    /**
     * The overlay takes the point first, so the refreshed distance and menu state already include
     * it before the map recenters and redraws.
     */
    fun addPointToRoute(gp: GeoPoint, center: Boolean) {
        editRouteOverlay.addPoint(mapActivity.mapView, gp)
        refreshActionMode()

        mapActivity.mapView.apply {
            if (center) setMapCenter(gp)
            redraw()
        }
    }

    fun addWaypoint(wp: Waypoint) {
        val gp = wp.geoPoint
        // The waypoint's label goes onto the point as the "label" extra, and the map always
        // centers on it.
        gp.putExtra("label", wp.label)
        addPointToRoute(gp, true)
    }

    fun isActive(): Boolean {
        return active
    }

    /**
     * Item ids match those added in onCreateActionMode; an unknown id returns false so the
     * framework can handle it.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                saveRoute(false)
                true
            }

            2 -> {
                // deleteSelected reports whether a point was removed, and the display is refreshed
                // only in that case; undo and redo below follow the same pattern.
                if (editRouteOverlay.deleteSelected(mapActivity.mapView)) {
                    if (roundTrip) applyRoundTripSelection()
                    else refreshActionMode()
                }
                true
            }

            3 -> {
                // Optimizing always refreshes, whether or not the order of points changed.
                editRouteOverlay.optimizeRoute(mapActivity.mapView)
                if (roundTrip) applyRoundTripSelection()
                else refreshActionMode()
                true
            }

            4 -> {
                // Clearing always refreshes without the round-trip branch.
                editRouteOverlay.clearRoute(mapActivity.mapView)
                refreshActionMode()
                true
            }

            5 -> {
                if (editRouteOverlay.undo()) {
                    if (roundTrip) applyRoundTripSelection()
                    else refreshActionMode()
                }
                true
            }

            6 -> {
                if (editRouteOverlay.redo()) {
                    if (roundTrip) applyRoundTripSelection()
                    else refreshActionMode()
                }
                true
            }

            7 -> {
                val dlg = WaypointPickerDialog()
                // The picker receives mode 1, a limit of 100 waypoints and request code 24 through
                // its arguments bundle.
                val args = Bundle()
                args.putInt("mode", 1)
                args.putInt("wp_limit", 100)
                args.putInt("reqCode", 24)
                dlg.arguments = args

                DialogHelper.show(mapActivity.supportFragmentManager, dlg)
                true
            }

            8 -> {
                mapActivity.refreshMapState()
                true
            }

            9 -> {
                // The overlay asks the route service for the path through its points and draws it.
                editRouteOverlay.setDataSource(ArrayList(editRouteOverlay.routePoints))
                // The route is fetched on Dispatchers.Default and the overlay is added back on
                // Main, because the map view must be changed on the UI thread. A null result draws
                // nothing.
                CoroutineScope(Dispatchers.Main).launch {
                    val refPoints = withContext(Dispatchers.Default) {
                        fetchRoute()
                    }

                    refPoints?.let { pts ->
                        val mapView = mapActivity.mapView
                        val polylineOverlay = PolylineOverlay(appContext)
                        polylineOverlay.setPoints(pts)

                        mapView.addOverlay(polylineOverlay)
                        mapView.redraw()
                    }
                }
                true
            }

            // route line
            10 -> {
                // Route calculation needs exactly the first two points as start and destination.
                // Setting finishedByUser before finishMode stops onDestroyActionMode from also
                // saving the edited route.
                if (editRouteOverlay.pointCount == 2) {
                    val start = GeoPoint(editRouteOverlay.routePoints[0])
                    val dest = GeoPoint(editRouteOverlay.routePoints[1])

                    mapActivity.gestureHandler?.startRouteCalculation(start, dest)
                    finishedByUser = true
                    finishMode()
                } else {
                    Toast.makeText(mapActivity, "We need exaclty 2 points.", Toast.LENGTH_SHORT).show()
                }
                true
            }

            11 -> {
                // A confirm dialog titled for the route provider, with its negative button hidden.
                val dlg = ConfirmDialog()
                val args = Bundle()
                args.putString("title", "Routeprovider")
                RouteProviderLookup.findDefaultProvider(appContext)
                args.putString("msg", null)
                args.putBoolean("bt.neg.visible", false)
                dlg.arguments = args

                DialogHelper.showConfirm(mapActivity, dlg)
                true
            }

            else -> false
        }
    }

    /**
     * Sends the overlay's points with the value 10.0 to ElevationApi.interpolatePath and decodes
     * the encoded polyline found under result.GPoly. It returns null when there are no points,
     * when the response is null, or when the JSON is malformed, in which case the error is logged.
     * Exceptions other than JSONException reach the caller.
     */
    private suspend fun fetchRoute(): List<GeoPoint>? {
        return try {
            if (editRouteOverlay.routePoints.isNotEmpty()) {
                val response = ElevationApi.interpolatePath(appContext, editRouteOverlay.routePoints, 10.0)
                if (response != null) {
                    val json = JSONObject(response)
                    val resultObj = json.getJSONObject("result")
                    val enc = PolylineEncoder()
                    enc.decode(resultObj.getString("GPoly"))
                } else null
            } else null
        } catch (e: JSONException) {
            Logger.logException(e)
            null
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Save, undo and redo start disabled; onPrepareActionMode enables them from the overlay's
        // state after each invalidate.
        menu.add(
            0, 1, 0, StringIds2.saveRoute
        ).setIcon(
            DrawableIds.icSave
        ).setEnabled(false).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
        )

        menu.add(
            0, 5, 0, StringIds2.undo
        ).setIcon(
            DrawableIds.icUndo
        ).setEnabled(false).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS
        )

        menu.add(
            0, 6, 0, StringIds2.redo
        ).setIcon(
            DrawableIds.icRedo
        ).setEnabled(false).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS
        )

        menu.add(
            0, 2, 0, StringIds2.deleteSelected
        ).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )

        menu.add(
            0, 7, 0, StringIds2.addWaypoint
        ).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )

        menu.add(
            0, 3, 0, StringIds2.optimizeRoute
        ).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )

        menu.add(
            0, 4, 0, StringIds2.clearRoute
        ).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )

        menu.add(
            0, 8, 0, StringIds2.refreshMap
        ).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )

        menu.add(0, 9, 0, com.miberen.mapapp.R.string.menu_snap_to_path).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 10, 0, com.miberen.mapapp.R.string.menu_calculate_route).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 11, 0, com.miberen.mapapp.R.string.menu_route_provider).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // distance display over toolbar
        val distanceView = mapActivity.layoutInflater.inflate(ResourceIds.routeDistanceView, null)
        distanceText = distanceView.findViewById(
            AppResourceIds.distanceText
        )
        // The distance view replaces the action mode's title area, and updateDistanceText writes
        // into its text view.
        mode.customView = distanceView

        // create bottom sheet and layout
        bottomSheetView = mapActivity.layoutInflater.inflate(
                ResourceIds.routeBottomSheet, mapActivity.rootView, false
            )

        cbOption = bottomSheetView.findViewById(AppResourceIds.optionCheckbox)
        progressBar = bottomSheetView.findViewById(AppResourceIds.progressBar)
        spinnerOption = bottomSheetView.findViewById(AppResourceIds.optionSpinner)

        // round trip options
        containerRoundTrip = bottomSheetView.findViewById(AppResourceIds.roundTripContainer)
        // The round-trip controls start hidden.
        containerRoundTrip.isVisible = false
        cbRoundTrip = bottomSheetView.findViewById(AppResourceIds.roundTripCheckbox)
        spinnerRoundTripDistance = bottomSheetView.findViewById(AppResourceIds.roundTripDistanceSpinner)

        val res = mapActivity.resources
        // The grey marker starts hidden and is handed to the overlay through setSpotView.
        spotView = ImageView(mapActivity).apply {
            setBackgroundColor(Color.parseColor("#cccccc"))
            isVisible = false
        }
        spotView.setPadding(
            res.getDimensionPixelSize(DimenIds.spotPadding),
            res.getDimensionPixelSize(DimenIds.spotPadding),
            res.getDimensionPixelSize(DimenIds.spotPadding),
            res.getDimensionPixelSize(DimenIds.spotPadding)
        )

        val spotSize = res.getDimensionPixelSize(DimenIds.spotSize)
        // The marker sits at the top left of rootView, offset by its own padding: with a
        // spotTopOffset of 48 px and a padding of 8 px, topMargin is 56 and leftMargin is 8.
        val params = RelativeLayout.LayoutParams(spotSize, spotSize).apply {
            addRule(RelativeLayout.ALIGN_LEFT)
            topMargin = mapActivity.resources.getDimensionPixelSize(
                DimenIds.spotTopOffset
            ) + spotView.paddingTop
            leftMargin = spotView.paddingLeft
        }
        mapActivity.rootView.addView(spotView, params)

        // The waypoint overlay is enabled only if the manager reports it ready. If the manager is
        // null, editRouteOverlay is never assigned and any later use of it throws.
        mapActivity.getMapOverlayManager()?.let { handler ->
            if (handler.isOverlayReady(2)) {
                (handler.getOverlay(2) as WaypointOverlay).apply {
                    setEnabled(true)
                    waypointOverlayEnabled = true
                }
            }

            editRouteOverlay = (handler.getOverlay(9) as RouteEditOverlay).apply {
                setCallback(this@RouteEditController)
                setSpotView(spotView)
            }
        }

        // in edit mode, from bbox
        if (routeId != -1L) {
            val rs = RouteStore.getInstance(mapActivity)
            route = rs.getRoute(routeId)
            val points = rs.getPoints(routeId)
            if (!points.isNullOrEmpty()) {
                val bbox = BoundingBox.fromPoints(points)
                val mapView = mapActivity.mapView
                val zoom = mapView.getZoomLevelForBBox(bbox)
                mapView.setMapCenter(bbox.getCenter())
                mapView.setZoomLevel(zoom - 1)
                editRouteOverlay.setRoutePoints(points, routeId)
            }
        }

        updateDistanceText()

        mapActivity.showToolbarIfHidden()
        mapActivity.hideDatafieldContainer()

        // An interstitial is shown only when the factory returns an ads controller.
        val adsProviderFactory = ActivityRegistry.get(appContext)
        adsProviderFactory.createAdsController(mapActivity.application)?.showInterstitial(mapActivity)

        // Set again here, so the touch handlers respond once the overlay is in place.
        active = true
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // save pending changes unless the mode was finished explicitly
        if (editRouteOverlay.hasEditHistory && !finishedByUser) {
            saveRoute(true)
        }

        if (waypointOverlayEnabled) {
            mapActivity.getMapOverlayManager()?.let { handler ->
                (handler.getOverlay(2) as WaypointOverlay).setEnabled(false)
            }
        }

        // The finally block clears active even if removing overlay 9 or redrawing throws, so touch
        // handling stops either way.
        try {
            mapActivity.getMapOverlayManager()?.apply {
                removeOverlay(9)
            }

            mapActivity.mapView.redraw()
            System.gc()
        } finally {
            active = false
        }

        // The bottom sheet is removed from the map container only when bottomSheetBehavior is
        // non-null.
        bottomSheetBehavior?.let {
            val root = mapActivity.findViewById<LinearLayout>(AppResourceIds.mapContainer)
            root?.removeView(bottomSheetView)
        }

        // The spot marker added to rootView in onCreateActionMode is removed, so a new session
        // adds a fresh one.
        mapActivity.rootView.removeView(spotView)

        mapActivity.hideToolbarHelp()
        mapActivity.hideDatafields()
    }

    /**
     * Save follows hasEditHistory, undo follows canUndo, redo follows canRedo, and delete follows
     * isSelectedOnRoute; returning true tells the framework the menu was updated.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(1)?.apply {
            isEnabled = editRouteOverlay.hasEditHistory
        }

        menu.findItem(5)?.apply {
            isEnabled = editRouteOverlay.canUndo
        }

        menu.findItem(6)?.apply {
            isEnabled = editRouteOverlay.canRedo
        }

        menu.findItem(2)?.apply {
            isEnabled = editRouteOverlay.isSelectedOnRoute
        }

        return true
    }

    fun startActionMode() {
        // The activity may return null if no mode starts, and then finishMode and
        // refreshActionMode do nothing through their safe calls.
        actionMode = mapActivity.startSupportActionMode(this)
    }
}
