/*
 * Keeps the edited route as one list of points owned by the editor. Every edit (tap, drag, long
 * press or undo) changes that list and then calls applyChanges, which hands the overlay a copy,
 * recomputes the length into the subtitle and refreshes the map. start must run first: it loads
 * the points, adds the overlay, sets the active flag that the touch methods check, and opens the
 * action mode. Finishing the mode, by save or cancel, runs onDestroyActionMode, which clears the
 * flag and removes the overlay.
 */
package editing

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import app.geo.GeoUtils
import app.geo.UnitConverter
import app.routes.RouteStore
import app.routes.WaypointDatabase
import app.waypoints.PolylineOverlay
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.R
import com.miberen.mapapp.WaypointRegistry
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.RouteResponse

/**
 * Draws a route on the map: a tap adds a point at its end, a held point can be dragged, a long
 * press on a point removes it. The action mode shows the route's length and saves it through the
 * route name dialog. It starts from the stored route [routeId] (-1: a new route) and, if given,
 * from the waypoints [wpIds] in their order.
 */
class RouteEditor(
    private val activity: BaseMapActivity2,
    private val routeId: Long,
    private val wpIds: LongArray? = null
) : ActionMode.Callback {

    /**
     * Kept in route order; holds copies, so dragging with setLatLon never changes a caller's
     * point.
     */
    private val points = ArrayList<GeoPoint>()
    private val overlay = PolylineOverlay(activity)
    private var actionMode: ActionMode? = null
    private var active = false
    /**
     * Index into points of the point held since ACTION_DOWN, or -1 when none is held.
     */
    private var dragged = -1
    private var distanceUnit: UnitConverter.UnitSettings? = null
    private var elevationUnit: UnitConverter.UnitSettings? = null
    /**
     * 24 density-independent pixels in screen pixels; at density 2.0 that is 48 px.
     */
    private val touchRadius = 24 * activity.resources.displayMetrics.density

    fun start() {
        points.clear()
        // Stored route points come first, and the given waypoints are appended after them.
        if (routeId >= 0) {
            RouteStore.getInstance(activity).getPoints(routeId)?.let { points.addAll(it) }
        }
        wpIds?.let { ids ->
            WaypointDatabase.getInstance(activity).getWaypoints(*ids).forEach { points.add(GeoPoint(it.latitude, it.longitude)) }
        }
        activity.mapView.addOverlay(overlay)
        active = true
        // The mode is kept so applyChanges can set its subtitle and cancel can finish it.
        actionMode = activity.startSupportActionMode(this)
        applyChanges()
    }

    fun isActive(): Boolean = active

    fun addPoint(gp: GeoPoint, center: Boolean = false) {
        if (!active) return
        points.add(GeoPoint(gp.latitude, gp.longitude))
        if (center) activity.mapView.setMapCenter(gp)
        applyChanges()
    }

    /** A tap adds the tapped map point. */
    fun handleTouch(x: Float, y: Float): Boolean {
        if (!active) return false
        addPoint(activity.mapView.findGeoPoint(x, y, null))
        return true
    }

    /** A long press on a point removes it. */
    fun onLongPress(e: MotionEvent): Boolean {
        val idx = pointAt(e.x, e.y)
        if (!active || idx < 0) return false
        points.removeAt(idx)
        applyChanges()
        return true
    }

    /** Drags the point pressed on; other touches are left to the map. */
    fun handleTouchEvent(e: MotionEvent): Boolean {
        if (!active) return false
        when (e.actionMasked) {
            // A press picks the nearest point within the touch radius, or -1, which leaves the
            // rest of the gesture to the map.
            MotionEvent.ACTION_DOWN -> dragged = pointAt(e.x, e.y)
            MotionEvent.ACTION_MOVE -> if (dragged >= 0) {
                val gp = activity.mapView.findGeoPoint(e.x, e.y, null)
                points[dragged].setLatLon(gp.latitude, gp.longitude)
                applyChanges()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Release reports whether a point was held, so the end of a drag is consumed too.
                val held = dragged >= 0
                dragged = -1
                return held
            }
        }
        return dragged >= 0
    }

    /** Ends editing without saving. */
    fun cancel() {
        // Without a running mode the cleanup runs directly, so the overlay is still removed.
        actionMode?.finish() ?: onDestroyActionMode(null)
    }

    fun setDistanceUnit(settings: UnitConverter.UnitSettings?) {
        distanceUnit = settings
    }

    fun setElevationUnit(settings: UnitConverter.UnitSettings?) {
        elevationUnit = settings
    }

    /** Redraws the route and shows its length in the distance unit. */
    fun applyChanges() {
        // A new list, though the points inside it are shared with the editor.
        overlay.setPoints(ArrayList(points))
        var length = 0.0
        // Sum of the leg distances: legs of 100 and 250 give 350, and fewer than two points give
        // 0.
        for (i in 1 until points.size) length += GeoUtils.distance(points[i - 1], points[i])
        actionMode?.subtitle = UnitConverter.convertDistance(length, distanceUnit, null).format(activity)
        activity.mapView.refresh()
    }

    /** Saves the route under [name] with the description [desc] (the texts of the name dialog). */
    fun onTextsEntered(name: String, desc: String) {
        // Fewer than two points save nothing.
        if (points.size < 2) return
        val route = RouteInfo(routeId, name).apply { this.desc = desc }
        WaypointRegistry.setSelectedItem(RouteResponse(route, ArrayList(points)))
        val extras = Bundle().apply { putLong("routeInfoId", routeId); putString("desc", desc) }
        // The code tells the activity whether a stored route (routeId >= 0) or a new one is being
        // named.
        activity.onNameResult(if (routeId >= 0) 2312 else 2311, name, null, extras)
    }

    private fun pointAt(x: Float, y: Float): Int {
        val at = activity.mapView.findGeoPoint(x, y, null)
        // Measures how far touchRadius pixels reach on the ground at the current zoom, so the hit
        // area keeps the same size on screen.
        val near = activity.mapView.findGeoPoint(x + touchRadius, y, null)
        val radius = GeoUtils.distance(at, near)
        var best = -1
        var bestDist = Double.MAX_VALUE
        points.forEachIndexed { i, p ->
            val d = GeoUtils.distance(at, p)
            // Keeps the nearest point within that distance: points at 10 and 20 with a radius of
            // 30 give the one at 10; because of the strict <, an equal distance keeps the earlier
            // index.
            if (d <= radius && d < bestDist) {
                best = i
                bestDist = d
            }
        }
        return best
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.setTitle(if (routeId >= 0) R.string.basemap_edit_route else R.string.basemap_new_route)
        menu.add(0, MENU_UNDO, 0, R.string.basemap_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENU_SAVE, 0, R.string.basemap_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // Removes the last point; an empty route is left as it is.
            MENU_UNDO -> if (points.isNotEmpty()) {
                points.removeAt(points.size - 1)
                applyChanges()
            }
            MENU_SAVE -> {
                if (points.size < 2) {
                    Toast.makeText(activity, R.string.basemap_route_too_short, Toast.LENGTH_SHORT).show()
                } else {
                    // A route missing from the store still gets a RouteInfo with this id and no
                    // name.
                    val route = RouteStore.getInstance(activity).getRoute(routeId) ?: RouteInfo(routeId, null)
                    activity.gestureHandler?.showRouteDialog(routeId >= 0, RouteResponse(route, ArrayList(points)))
                    // Finishing ends editing through onDestroyActionMode.
                    mode.finish()
                }
            }
            else -> return false
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        active = false
        actionMode = null
        // Resets the drag so a gesture still in progress stops moving a point.
        dragged = -1
        activity.mapView.removeOverlay(overlay)
        activity.mapView.refresh()
    }

    private companion object {
        const val MENU_UNDO = 1
        const val MENU_SAVE = 2
    }
}
