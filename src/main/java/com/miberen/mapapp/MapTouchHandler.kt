/*
 * Routes the map's taps, long presses, raw touch events and back presses to whichever edit mode is
 * running, and otherwise to the map overlays, which open a result sheet. The route editing
 * controller, route editor, trim box, waypoint selection, pick mode and measuring each keep their
 * state in a nullable field here, and a mode counts as running while that field is set or its
 * isActive() is true. Result sheets share the one fragment tag "bottom_sheet_frag", so showing a
 * new sheet replaces the old one. A sheet of the same class is reused and told to load the new
 * item. saveState and restoreState carry the trim, add-waypoint and route modes across activity
 * re-creation.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.os.Vibrator
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import app.routes.WaypointDatabase
import app.dialog2.EnterNameDialog
import app.dialog2.UnitPickerDialog
import editing.PickCallback
import app.route2.RouteEditController
import editing.RouteEditor
import editing.SelectionCallback
import editing.TrimCallback
import app.geocode.SearchResult
import app.navigation.overlay.NavStatusFragment
import app.navigation.overlay.RouteProviderLookup
import layers.LocationMarkerOverlay
import app.geo.ActivityState
import app.geo.BitFlags
import app.geo.ConnectivityHelper
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.UnitConverter
import app.geo.toGeoPoint
import navigation.NavigationState
import app.route.RouteSheetFragment
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.RouteResponse
import sensors.Waypoint
import app.waypoint.BaseResultFragment
import sheet.GeoPointSheetFragment
import app.waypoint.RouteDetailsFragment
import app.waypoint.SearchResultFragment
import app.waypoint.TrackInfoFragment
import app.waypoint.WaypointFragment
import app.waypoint.WaypointInfoFragment

/**
 * Handles touch and tap interactions on the map and the edit modes started from it.
 */
class MapTouchHandler(tileMapActivity: BaseMapActivity2) : TrackChangeListener, ActionModeController,
    ActionModeController.WaypointActionMode {

    companion object

    private val activity: BaseMapActivity2 = tileMapActivity
    private val context: Context = activity.applicationContext
    private val mapView: ScreenTileMapView2 = activity.mapView
    /**
     * May be null; it is handed on to ActivityState.vibrate as it is.
     */
    private val vibrator: Vibrator? = ActivityState.getVibrator(context)

    // Action modes
    private var selectionActionMode: ActionMode? = null
    /**
     * Each action mode field is non-null from the mode's start until it is finished or cleared by
     * its setter, and the is...Active checks read only that.
     */
    private var trimActionMode: ActionMode? = null
    private var pickActionMode: ActionMode? = null
    private var measureActionMode: ActionMode? = null

    // Controller instances
    private var routeController: RouteEditController? = null
    /**
     * Two separate route editing paths: routeController is started by
     * startNewRouteEditing/startRouteEditing and routeEditor by the startRouteEditor methods. Both
     * are checked for isActive() before they get events.
     */
    private var routeEditor: RouteEditor? = null

    /**
     * Cached status fragment; onNavigationUpdate falls back to a lookup by tag when it is null.
     */
    private var navSupsFragment: NavStatusFragment? = null
    private var measureHandler: MeasureHandler? = null
    /**
     * Created the first time showMeasurement runs and removed from the map by endMeasurement.
     */
    private var measureOverlay: app.waypoints.PolylineOverlay? = null
    /**
     * Kept so that a change of coordinate format can refresh the selection mode's display.
     */
    private var addWaypointCallback: SelectionCallback? = null

    /**
     * The point last tapped on the map. It is cleared whenever dismissBottomSheet closes a sheet.
     */
    private var lastTapPoint: GeoPoint? = null
    /**
     * The waypoint whose sheet is open. onTouchEvent opens the sheet again only for a different
     * waypoint, and dismissBottomSheet clears it so the same waypoint can reopen.
     */
    private var selectedPoint: Waypoint? = null
    /**
     * The waypoint that a route edit gesture began on. While it is set, the rest of that gesture
     * is swallowed.
     */
    private var touchedPoint: Waypoint? = null
    /**
     * Read once here and kept in sync by onPreferenceChanged under the same key. When true, a
     * single tap never opens the point sheet.
     */
    private var longClickMarkers = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mrkr.lng_clck", false)

    /**
     * Set by each handleMapTap. Starting at -1 makes the first 2000 ms check in canDismissOnTap
     * pass at once.
     */
    private var lastTouchTime: Long = -1
    /**
     * Set when onSingleTap opens the point sheet.
     */
    private var lastMapTapTime: Long = -1

    /**
     * Shows the fragment as bottom sheet. Returns the shown sheet if it already has the
     * fragment's class, else null.
     */
    private fun showBottomSheet(fragment: BaseResultFragment<*>): BaseResultFragment<*>? {
        // Any exception in the fragment transaction is logged and null is returned, so callers
        // then skip updating a reused sheet.
        return try {
            val fm = activity.supportFragmentManager
            val transaction = fm.beginTransaction()
            val existing = fm.findFragmentByTag("bottom_sheet_frag")

            if (existing != null) {
                // The same class is already showing, so no fragment is added. The caller has to
                // push the new item into the returned sheet itself.
                if (existing.javaClass == fragment.javaClass) {
                    return existing as BaseResultFragment<*>
                }
                // A pending request for the old sheet is cancelled before that sheet is told it is
                // replaced and is removed. Removal and add share one transaction, so only one
                // fragment holds the tag afterwards.
                activity.cancelPendingRequest()
                if (existing is BaseResultFragment<*>) {
                    existing.onSheetReplaced()
                }
                transaction.remove(existing)
            } else {
                activity.cancelPendingRequest()
            }

            transaction.add(AppResourceIds.bottomSheetContainer, fragment, "bottom_sheet_frag")
                .commit()
            null
        } catch (e: Exception) {
            Logger.logError(e)
            null
        }
    }

    private fun showTrackDetails(trackId: Long) {
        // The track id goes into the arguments of the new fragment. If an existing track sheet is
        // reused instead, that fragment is discarded and the sheet is told to load the track
        // directly.
        val fragment = TrackInfoFragment().apply { arguments = Bundle().apply { putLong("trackId", trackId) } }
        val existing = showBottomSheet(fragment)
        if (existing is TrackInfoFragment) existing.loadTrack(context, trackId)
    }

    /**
     * True only when more than 2000 ms have passed since the last map tap and a sheet was closed.
     * Example: tap at 10000 ms, long press at 11500 ms gives 1500, which is not over 2000, so
     * nothing is dismissed. Because && short-circuits, dismissBottomSheet is not even called in
     * that case.
     */
    private fun canDismissOnTap(): Boolean = (System.currentTimeMillis() - lastTouchTime) > 2000 && dismissBottomSheet()

    private fun getCalcRouteFragment(): RouteSheetFragment? {
        return activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map") as RouteSheetFragment?
    }

    private fun shouldHandleNavTap(): Boolean = false

    private fun isRouteEditorActive(): Boolean = routeEditor?.isActive() ?: false

    private fun isTrimActive(): Boolean = trimActionMode != null

    private fun isSelectionActive(): Boolean = selectionActionMode != null

    /**
     * Gives the location overlay's fix only when that overlay is enabled and the touch hits it.
     */
    private fun getLocationAt(ev: MotionEvent): Location? {
        val oMgr = MapEventHandler.getOverlayManager(activity)
        return if (oMgr != null && oMgr.getLocationOverlay()?.isEnabled == true && oMgr.getLocationOverlay()?.hitTest(ev) == true) {
            oMgr.getLocationOverlay()?.getLocation()
        } else null
    }

    /**
     * Gives the waypoint under the touch only when the waypoint overlay is enabled.
     */
    private fun getRoutePointAt(ev: MotionEvent): Waypoint? {
        val oMgr = MapEventHandler.getOverlayManager(activity)
        return if (oMgr != null && oMgr.getWaypointOverlay()?.isEnabled == true) {
            oMgr.getWaypointOverlay()?.findWaypointAt(ev.x, ev.y)
        } else null
    }

    private fun handleMapTap(x: Float, y: Float) {
        // Recorded before the overlay manager check, so the 2000 ms window in canDismissOnTap
        // starts even if no manager exists yet.
        lastTouchTime = System.currentTimeMillis()
        val oMgr = MapEventHandler.getOverlayManager(activity) ?: return
        // Converts the screen point to latitude/longitude and normalizes it. The overlay at index
        // 1 is then cast to LocationMarkerOverlay and moved to the point.
        val pos = GeoPoint().apply {
            mapView.screenToLatLon(x, y, this)
            normalize()
            (oMgr.getOverlay(1) as LocationMarkerOverlay).position = this
        }

        // The map centres on the tapped point before its sheet opens, and the point is remembered
        // last.
        mapView.centerOn(pos.latitude, pos.longitude)
        showGeoPointSheet(pos)
        lastTapPoint = pos
    }

    /**
     * A route followed (the service's STATE_ROUTE) counts as navigation. Without a tracking
     * service the state is 0, so navigation counts as inactive.
     */
    private fun isNavigationActive(): Boolean = BitFlags.hasFlags(activity.trackingService?.getState() ?: 0, TrackingService.STATE_ROUTE or 64 or 2048)

    /**
     * Forwards each navigation update to the status panel, if one is cached or can be found by its
     * tag.
     */
    fun onNavigationUpdate(ctx: Context, navigationUpdateInfo: NavigationState) {
        (navSupsFragment ?: activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavStatusFragment?)?.updateNavState(ctx, navigationUpdateInfo)
    }

    fun onBackPressed(): Boolean {
        // Each press closes only the topmost layer, checked in this order: sheet, measuring,
        // selection, trim, route controller, pick mode, route calculation sheet, navigation.
        if (dismissBottomSheet()) return true
        if (measureHandler != null) {
            // Back ends the measuring and takes its line off the map.
            endMeasurement()
            return true
        }
        if (isSelectionActive()) { selectionActionMode?.finish(); selectionActionMode = null; return true }
        if (isTrimActive()) { trimActionMode?.finish(); trimActionMode = null; return true }
        // The route controller is ended through finishMode() instead of an ActionMode.finish(),
        // and then its field is dropped.
        if (isRouteControllerActive()) { routeController?.finishMode(); routeController = null; return true }
        if (pickActionMode != null) { pickActionMode?.finish(); pickActionMode = null; return true }
        if (dismissCalcRouteFragment()) return true

        // Back ends the navigation; the map then takes its route and status panel off
        // (BaseMapActivity2.updateTrackingStatus).
        if (isNavigationActive()) {
            activity.trackingService?.stopNavigation()
            return true
        } else if (isRouteEditorActive()) {
            // Cancelling the route editor still returns false, so the caller goes on with its own
            // back handling.
            routeEditor?.cancel()
        }
        return false
    }

    fun onSingleTap(x: Float, y: Float): Boolean {
        // Measuring takes every single tap before any other mode or overlay can see it.
        measureHandler?.let { handler ->
            // While measuring, a tap sets the next point of the measured line.
            handler.addPoint(GeoPoint().apply { mapView.screenToLatLon(x, y, this) })
            showMeasurement()
            return true
        }
        // A tap on a route controller spot is consumed with haptic feedback, and nothing else is
        // done here.
        if (isRouteControllerActive() && routeController?.isTouchingSpot(x, y) == true) {
            ActivityState.vibrate(vibrator)
            return true
        }
        if (isRouteEditorActive() && routeEditor?.handleTouch(x, y) == true) {
            ActivityState.vibrate(vibrator)
            return true
        }
        if (shouldHandleNavTap()) {
            if (getCalcRouteFragment()?.onMapTouch(x, y) == true) {
                ActivityState.vibrate(vibrator)
                return true
            }
            return false
        }

        // Only show the point sheet if no edit mode is active
        if (!longClickMarkers && !isRouteControllerActive() && !isSelectionActive() && !isRouteEditorActive()) {
            handleMapTap(x, y)
            lastMapTapTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    fun restoreState(savedInstanceState: Bundle) {
        // Only the first flag found true is restored, in this order: trim box, add waypoint, route
        // editing.
        when {
            savedInstanceState.containsKey("am.trimbbox.active") && savedInstanceState.getBoolean("am.trimbbox.active") -> startTrimBox()
            savedInstanceState.containsKey("am.addwp.active") && savedInstanceState.getBoolean("am.addwp.active") -> startAddWaypointMode()
            // The route id is read only when the route flag is true, and saveState writes that id
            // only together with a true route flag.
            savedInstanceState.containsKey("am.route.active") && savedInstanceState.getBoolean("am.route.active") -> startRouteEditing(savedInstanceState.getLong("am.route.route_id"))
        }
    }

    fun saveState(outState: Bundle) {
        // All three flags are always written, false included, so a restore after a mode has ended
        // starts nothing.
        outState.putBoolean("am.addwp.active", selectionActionMode != null)
        outState.putBoolean("am.trimbbox.active", trimActionMode != null)
        outState.putBoolean("am.route.active", isRouteControllerActive())
        if (isRouteControllerActive()) outState.putLong("am.route.route_id", routeController!!.getRouteId())
    }

    fun onPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // The coordinate format keys matter only while waypoint selection is running, because its
        // callback shows coordinates.
        when (key) {
            "mrkr.lng_clck" -> longClickMarkers = sharedPreferences.getBoolean(key, false)
            "pref_def_coord_format", "pref_def_coord_ref" -> if (isSelectionActive()) addWaypointCallback?.refresh()
        }
    }

    fun onMapLongPress(e: MotionEvent): Boolean {
        // Edit modes get the long press first. The route controller treats it as its single tap.
        if (isRouteControllerActive() && routeController?.handleSingleTap(e) == true) return true
        if (isRouteEditorActive() && routeEditor?.onLongPress(e) == true) return true

        val oMgr = MapEventHandler.getOverlayManager(activity)
        // A long press on the current location opens the location sheet for that fix.
        if (oMgr?.getLocationOverlay()?.isEnabled == true && oMgr.getLocationOverlay()?.hitTest(e) == true) {
            oMgr.getLocationOverlay()?.getLocation()?.let { showLocationSheet(it) }
            return true
        }
        // Otherwise a long press may close an open sheet, but only outside the 2000 ms window
        // after a map tap.
        if (canDismissOnTap()) return true

        if ((System.currentTimeMillis() - lastMapTapTime) > 3000 && ConnectivityHelper.isConnected(context)) {
            mapView.tiledOverlay?.paintStyle
        }
        return false
    }

    fun onTouchEvent(e: MotionEvent) : Boolean {
        // The masked action removes the pointer index bits, so secondary pointer events compare
        // equal to their base action.
        val actionMasked = e.action and MotionEvent.ACTION_MASK
        if (isRouteControllerActive()) {
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                // On touch down over the current location, that fix is added to the route. Over a
                // waypoint, its point is added and the waypoint is kept in touchedPoint.
                getLocationAt(e)?.let { routeController?.addPointToRoute(it.toGeoPoint(), false); return true }
                getRoutePointAt(e)?.let { routeController?.addPointToRoute(it.geoPoint, false); touchedPoint = it; return true }
            } else if (touchedPoint != null) {
                // UP or CANCEL ends a gesture that began on a waypoint and clears touchedPoint.
                // Every other event of that gesture is consumed so the controller does not see it.
                if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP) { touchedPoint = null; return true }
                if (e.action != MotionEvent.ACTION_DOWN) return true
            }
            // Any event that neither the location nor a waypoint took goes to the controller, and
            // its result is returned.
            return routeController?.handleTouchUp(e) ?: false
        }

        // The same pattern as above, applied to the route editor's addPoint and handleTouchEvent.
        if (isRouteEditorActive()) {
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                getLocationAt(e)?.let { routeEditor?.addPoint(it.toGeoPoint(), false); return true }
                getRoutePointAt(e)?.let { routeEditor?.addPoint(it.geoPoint, false); touchedPoint = it; return true }
            } else if (touchedPoint != null) {
                if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP) { touchedPoint = null; return true }
                if (e.action != MotionEvent.ACTION_DOWN) return true
            }
            return routeEditor?.handleTouchEvent(e) ?: false
        }

        if (isTrimActive()) {
            // The trim box overlay sees the events first. Any event it does not consume falls
            // through to the overlays below.
            val result = MapEventHandler.getOverlayManager(activity)?.getBoundingBoxOverlay()?.onTouch(e, mapView)
            if (result == true) return true
        }

        val oMgr = MapEventHandler.getOverlayManager(activity)
        // The overlays are tried in turn: track, route, search results, waypoints. The first one
        // that consumes the event wins, and a sheet opens only on touch down.
        if (oMgr?.isOverlayReady(3) == true && oMgr.getTrackOverlay()?.onTouch(e) == true) {
            // A track id of -1 means no track is under the touch, so the event is consumed but no
            // sheet opens.
            if (actionMasked == MotionEvent.ACTION_DOWN && oMgr.getTrackOverlay()!!.trackId != -1L) showTrackDetails(oMgr.getTrackOverlay()!!.trackId)
            return true
        }
        if (oMgr?.isOverlayReady(10) == true && oMgr.getRouteOverlay()?.onTouch(e) == true) {
            if (actionMasked == MotionEvent.ACTION_DOWN && oMgr.getRouteOverlay()!!.routeId != -1L) showRouteSheet(oMgr.getRouteOverlay()!!.routeId)
            return true
        }
        if (oMgr?.getPoiOverlay()?.isEnabled == true && oMgr.getPoiOverlay()?.onTouch(e) == true) {
            if (actionMasked == MotionEvent.ACTION_DOWN) oMgr.getPoiOverlay()!!.getSelectedResult()?.let { showSearchResultSheet(it) }
            return true
        }
        val waypointOverlay = oMgr?.getWaypointOverlay()
        if (waypointOverlay?.isEnabled == true && waypointOverlay.onTouch(e)) {
            // The sheet opens only when the focused waypoint differs from the one already
            // selected. The map is redrawn either way so it shows the focus.
            if (actionMasked == MotionEvent.ACTION_DOWN) waypointOverlay.getFocused()?.let { if (it != selectedPoint) showFeatureSheet(it.id); selectedPoint = it; mapView.invalidate() }
            return true
        }
        return false
    }

    fun dismissBottomSheet() : Boolean {
        val existing = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")
        // Only a BaseResultFragment under the shared tag counts. The fragment closes itself
        // through closeSheet, and this method returns true so back and long press stop there.
        return if (existing != null && existing is BaseResultFragment<*>) {
            lastTapPoint = null; selectedPoint = null
            existing.closeSheet()
            mapView.refresh()
            true
        } else false
    }

    /**
     * These setters let a mode's owner hand in or clear its ActionMode. Setting null makes the
     * matching is...Active check false.
     */
    fun setSelectionActionMode(actionMode: ActionMode?) {
        this.selectionActionMode = actionMode
    }

    fun setPickActionMode(actionMode: ActionMode?) {
        this.pickActionMode = actionMode
    }

    fun setMeasureActionMode(actionMode: ActionMode?) {
        this.measureActionMode = actionMode
    }

    fun setTrimActionMode(actionMode: ActionMode?) {
        this.trimActionMode = actionMode
    }

    fun showLocationSheet(currentLocation: Location) {
        val f = WaypointInfoFragment().apply { setResult(currentLocation) }
        // The fix is passed to the new fragment through setResult. A reused location sheet gets it
        // through updateFeatureInfo instead.
        showBottomSheet(f).let { (it as? WaypointInfoFragment)?.updateFeatureInfo(context, currentLocation) }
    }

    fun showRouteDialog(isUpdate: Boolean, route: RouteResponse) {
        // The route is stored in the registry so that getRouteInfo can find it again by id once
        // the dialog reports back.
        WaypointRegistry.setSelectedItem(route)
        val aRouteInfo = route.getItem()
        val dialog = EnterNameDialog().apply {
            arguments = Bundle().apply {
                putBoolean("store_with_on_finish_listener", true)
                // An id of -1 selects the title for a new route, and any other id selects the
                // title for editing.
                putString("title", this@MapTouchHandler.context.getString(if(aRouteInfo.getId() == -1L) StringIds2.newRouteTitle else StringIds2.editRouteTitle))
                putString("name.sug", aRouteInfo.getName())
                // Only for an update does the dialog get a negative button text, and "cnclbl" is
                // set false for it.
                if (isUpdate) { putString("bt.neg.txt", this@MapTouchHandler.context.getString(StringIds2.cancelText)); putBoolean("cnclbl", false) }
                // The action value tells the result handler whether the route is new or updated.
                // The route id travels in the "xtra" bundle.
                putInt("action", if (isUpdate) 2312 else 2311)
                putBundle("xtra", Bundle().apply { putLong("routeInfoId", aRouteInfo.getId()) })
            }
        }
        DialogHelper.showDialog(activity, dialog)
    }

    /** The route the name dialog was opened for ([showRouteDialog]), if it has that id. */
    fun getRouteInfo(routeInfoId: Long): RouteInfo? =
        (WaypointRegistry.selectedItem as? RouteResponse)?.getItem()?.takeIf { it.getId() == routeInfoId }

    fun showGeoPointSheet(gp: GeoPoint) {
        val f = GeoPointSheetFragment().apply { arguments = Bundle().apply { putParcelable("gp", gp) } }
        showBottomSheet(f).let { (it as? GeoPointSheetFragment)?.loadGeoPoint(context, gp) }
    }

    fun showRouteSheet(routeId: Long) {
        val f = RouteDetailsFragment().apply { arguments = Bundle().apply { putLong("routeId", routeId) } }
        showBottomSheet(f).let { (it as? RouteDetailsFragment)?.loadRouteInfo(context, routeId) }
    }

    fun showSearchResultSheet(searchResult: SearchResult) {
        // The map centres on the result before its sheet opens.
        mapView.centerOn(searchResult.lat, searchResult.lon)
        val f = SearchResultFragment().apply { arguments = Bundle().apply { putParcelable("searchResult", searchResult) } }
        showBottomSheet(f).let { (it as? SearchResultFragment)?.showSearchResult(context, searchResult) }
    }

    fun showFeatureSheet(featureId: Long) {
        val f = WaypointFragment().apply { arguments = Bundle().apply { putLong("featureId", featureId) } }
        showBottomSheet(f).let { (it as? WaypointFragment)?.loadWaypoint(context, featureId) }
    }

    fun startRouteCalculation(startPoint: GeoPoint, endPoint: GeoPoint) : Boolean {
        if (!canStartNavigation()) return false
        val service = activity.trackingService
        // The 4096 state flag pauses recording before tracking navigation is stopped. Both steps
        // are skipped without a service.
        if (BitFlags.hasFlags(service?.getState() ?: 0, 4096) && service != null) service.pauseRecording()
        service?.stopTrackingNavigation()
        dismissBottomSheet()
        val fm = activity.supportFragmentManager
        // The fragment is added under the tag that getCalcRouteFragment and
        // dismissCalcRouteFragment look it up by.
        fm.beginTransaction().add(AppResourceIds.fragmentContainer, RouteSheetFragment().apply { arguments = Bundle().apply { putParcelable("startPoint", startPoint); putParcelable("endPoint", endPoint) } }, "frag_calc_route_on_map").commit()
        return true
    }

    /**
     * Every start method below closes an open sheet before its mode begins.
     */
    fun startNewRouteEditing() { dismissBottomSheet(); routeController = RouteEditController(activity).apply { startActionMode() } }

    /**
     * Passing -1 as routeId opens the editor without a stored route. Unlike its siblings, it also
     * cancels a pending request.
     */
    fun startRouteEditor(routeId: Long = -1L) { dismissBottomSheet(); activity.cancelPendingRequest(); routeEditor = RouteEditor(activity, routeId).apply { start() } }

    fun startRouteEditorWithWaypoints(wpIds: LongArray) { dismissBottomSheet(); routeEditor = RouteEditor(activity, -1L, wpIds).apply { start() } }

    fun startPickActionMode() { dismissBottomSheet(); pickActionMode = activity.startSupportActionMode(PickCallback(activity)) }

    /**
     * Navigation is refused without a tracking service, or when BitFlags.hasFlags matches the
     * state against 128, 256, 512 and 1024. It also needs a default route provider for the
     * context.
     */
    fun canStartNavigation(): Boolean {
        val service = activity.trackingService ?: return false
        if (BitFlags.hasFlags(service.getState(), 128 or 256 or 512 or 1024)) return false
        return RouteProviderLookup.findDefaultProvider(context) != null
    }

    /**
     * startBox restores an earlier box, as restoreTrimBBox does. The map redraws so the box shows.
     */
    fun startTrimBox(startBox: RectF? = null) { dismissBottomSheet(); trimActionMode = activity.startSupportActionMode(TrimCallback(activity, startBox)); mapView.refresh() }

    fun dismissCalcRouteFragment(): Boolean {
        val fragment = activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map")
        if (fragment != null) {
            // When the fragment still had route overlays to close, that counts as handling the
            // request and the fragment stays. Only a later call removes it.
            if ((fragment as RouteSheetFragment).closeRouteOverlays()) return true
            activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
            return true
        }
        return false
    }

    /**
     * The callback is kept in a field so that onPreferenceChanged can refresh it.
     */
    fun startAddWaypointMode() { dismissBottomSheet(); addWaypointCallback = SelectionCallback(activity); selectionActionMode = activity.startSupportActionMode(addWaypointCallback!!) }

    fun startRouteEditing(routeId: Long) { dismissBottomSheet(); routeController = RouteEditController(activity, routeId).apply { startActionMode() } }

    fun removeNavSupsFragment() {
        val fm = activity.supportFragmentManager
        val frag = fm.findFragmentByTag("frag_nav_sups_on_map") as NavStatusFragment?
        frag?.let { it.removeStatusView(); fm.beginTransaction().remove(it).commit() }
        navSupsFragment = null
    }

    fun addNavSupsFragment() {
        val fm = activity.supportFragmentManager
        // An existing panel is reused, so a second call never adds a duplicate. Either way the
        // cache points at the panel.
        var existing = fm.findFragmentByTag("frag_nav_sups_on_map")
        if (existing == null) {
            existing = NavStatusFragment().also { navSupsFragment = it }
            fm.beginTransaction().add(AppResourceIds.fragmentContainer, existing, "frag_nav_sups_on_map").commit()
        } else navSupsFragment = existing as NavStatusFragment
    }

    fun resumeNavSupsIfActive(): Boolean {
        // While navigating, the status view is shown again and true tells the caller this was
        // handled.
        if (isNavigationActive()) { (activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavStatusFragment?)?.showStatusView(); return true }
        return false
    }

    fun pauseNavSupsIfActive(): Boolean {
        if (isNavigationActive()) { (activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavStatusFragment?)?.hideStatusView(); return true }
        return false
    }

    fun finishTrimActionMode() { trimActionMode?.let { it.finish(); trimActionMode = null } }

    fun getSelectionActionMode() = selectionActionMode
    fun getRouteController() = routeController
    fun getRouteEditor() = routeEditor
    fun getPickActionMode() = pickActionMode
    /**
     * Pick mode and measuring are not part of this check.
     */
    fun isAnyModeActive() = isSelectionActive() || isRouteControllerActive() || isRouteEditorActive() || isTrimActive()
    fun isRouteControllerActive() = routeController?.isActive() ?: false
    fun isPickModeActive() = pickActionMode != null

    fun onTrackChanged(itemType: TrackChangeListener.ChangeType, idType: Int, vararg selectedIDs: Long) {
        when (idType) {
            // With id type 24, the first waypoint of the selected ids goes to the running route
            // controller. With 2318, its point goes to the running route editor. Further ids are
            // ignored, and an empty or null result adds nothing.
            24 -> routeController?.takeIf { it.isActive() }?.let { ctrl -> WaypointDatabase.getInstance(context).getWaypoints(*selectedIDs)?.firstOrNull()?.let { ctrl.addWaypoint(it) } }
            2318 -> routeEditor?.takeIf { it.isActive() }?.let { editor -> WaypointDatabase.getInstance(context).getWaypoints(*selectedIDs)?.firstOrNull()?.let { editor.addPoint(it.geoPoint) } }
        }
    }

    fun onRouteDialogResult(requestCode: Int, selected: UnitPickerDialog.Selection, obj: Intent?) {
        // Without a route editor the dialog result is dropped.
        val editor = routeEditor ?: return
        when (requestCode) {
            // Request 4565 sets the distance unit and 4566 the elevation unit. CUSTOM maps to
            // null, and each other unit maps to UnitSettings for it.
            4565 -> { val u = (selected as app.route2.UnitItems.UnitItem).getUnit(); editor.setDistanceUnit(if (u != MeasureValue.Unit.CUSTOM) UnitConverter.UnitSettings(u) else null) }
            4566 -> { val u = (selected as app.route2.UnitItems.UnitItem).getUnit(); editor.setElevationUnit(if (u != MeasureValue.Unit.CUSTOM) UnitConverter.UnitSettings(u) else null) }
            else -> return
        }
        // Reached only for the two known request codes. Any other code returned above, leaving the
        // editor unchanged.
        editor.applyChanges()
    }

    /** The route editor while it edits, else null. */
    fun getActiveEditor(): RouteEditor? = routeEditor?.takeIf { it.isActive() }

    /** After waypoints changed: an open waypoint sheet reloads its waypoint and the map redraws. */
    fun reloadWaypoints() {
        val sheet = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as? WaypointFragment
        // The sheet reloads only when a waypoint is selected and the open sheet is a waypoint
        // sheet.
        selectedPoint?.let { wp -> sheet?.loadWaypoint(context, wp.id) }
        mapView.refresh()
    }

    /** Redraws what the edit modes draw on the map, after the tiles under it were reset. */
    fun refreshOverlays() {
        // The route editor redraws its line through applyChanges before the map refreshes.
        if (isRouteEditorActive()) routeEditor?.applyChanges()
        mapView.refresh()
    }

    /** Acts as a tap on the map centre: opens the point sheet there. */
    fun activate() {
        // The map centre is turned into screen coordinates and then taken through the same path as
        // a tap. That path moves the marker, centres the map, opens the sheet and restarts the tap
        // timer.
        val pt = mapView.toScreen(mapView.getMapCenter(), sensors.ScreenPoint())
        handleMapTap(pt.x, pt.y)
    }

    /** The running measurement, null when none runs. */
    fun getMeasureHandler(): MeasureHandler? = measureHandler

    /**
     * Starts measuring on the map in its action mode, from the stored measurement [id] when there
     * is one: the map moves to its points.
     */
    fun startMeasurement(id: Long) {
        dismissBottomSheet()
        // Each start makes a new handler, so points from an earlier measurement are dropped. An id
        // of -1 is what showWaypoints and showDistance pass for a new measurement.
        measureHandler = MeasureHandler(context).apply { loadMeasurement(id) }
        // A measure action mode that is already running is reused rather than started a second
        // time.
        measureActionMode = measureActionMode ?: activity.startSupportActionMode(editing.MeasureCallback(activity))
        showMeasurement()
        zoomToMeasurement()
    }

    private fun showMeasurement() {
        // Does nothing while no measurement runs. The overlay is created and added to the map only
        // once.
        val handler = measureHandler ?: return
        val overlay = measureOverlay ?: app.waypoints.PolylineOverlay(activity).also {
            measureOverlay = it
            mapView.addOverlay(it)
        }
        // The overlay gets its own copy of the points. The action mode is invalidated so its menu
        // is rebuilt for the new line.
        overlay.setPoints(ArrayList(handler.getPoints()))
        measureActionMode?.invalidate()
        mapView.refresh()
    }

    private fun zoomToMeasurement() {
        // With no points there is nothing to frame, so the map does not move. Otherwise it zooms
        // to the bounding box of all points.
        val points = measureHandler?.getPoints()?.takeIf { it.isNotEmpty() } ?: return
        activity.zoomToBbox(sensors.BoundingBox.fromPoints(points))
    }

    /** Stores the running measurement under [name] (listed with the stored measurements). */
    fun saveMeasurement(name: String) {
        val handler = measureHandler ?: return
        // A returned id of -1 counts as a failed save, so no toast is shown.
        if (handler.save(name) != -1L) android.widget.Toast.makeText(context, StringIds2.saved, android.widget.Toast.LENGTH_SHORT).show()
    }

    /** Ends measuring: its line leaves the map and its action mode closes. */
    fun endMeasurement() {
        // The handler is cleared first, so the single tap and back checks stop treating the map as
        // measuring.
        measureHandler = null
        measureOverlay?.let { mapView.removeOverlay(it) }
        measureOverlay = null
        // The field is nulled before finish() is called on the mode it held.
        measureActionMode?.let { measureActionMode = null; it.finish() }
        mapView.refresh()
    }

    // ---- the action modes other screens start on the map (ActionModeController) ----

    /** While measuring, waypoints chosen add their points to the measured line. */
    override fun getWaypointActionMode(): ActionModeController.WaypointActionMode? = if (measureHandler != null) this else null

    /**
     * Each waypoint found for the ids adds its point in the order the database returns them.
     * Without a running measurement the points are dropped, and showMeasurement and
     * zoomToMeasurement return early.
     */
    override fun addWaypoints(ids: LongArray) {
        WaypointDatabase.getInstance(context).getWaypoints(*ids).forEach { measureHandler?.addPoint(it.geoPoint) }
        showMeasurement()
        zoomToMeasurement()
    }

    /** Measures along the waypoints (the waypoint list's "measure"). */
    override fun showWaypoints(ids: LongArray) {
        // A fresh measurement is started first, so the waypoints make a new line instead of
        // extending an old one.
        startMeasurement(-1L)
        addWaypoints(ids)
    }

    /**
     * Gives the route controller's action mode, or null when no route controller exists.
     */
    override fun getRouteActionMode(): ActionMode? = routeController?.actionMode

    override fun restoreTrimBBox(bbox: RectF?) = startTrimBox(bbox)

    /** Measures the distance between two points. */
    override fun showDistance(from: GeoPoint, to: GeoPoint) {
        // The result is a new two-point line from 'from' to 'to', and the map zooms to frame both
        // points.
        startMeasurement(-1L)
        measureHandler?.addPoint(from)
        measureHandler?.addPoint(to)
        showMeasurement()
        zoomToMeasurement()
    }
}
