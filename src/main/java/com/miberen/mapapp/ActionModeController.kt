package com.miberen.mapapp

import android.graphics.RectF
import androidx.appcompat.view.ActionMode
import sensors.GeoPoint

/**
 * Runs the map screen's action modes: the waypoint mode showing chosen waypoints, the route
 * mode, the trim box and the distance between two points.
 */
interface ActionModeController {

    /** The waypoint action mode while it is shown: more waypoints can be added to it. */
    interface WaypointActionMode {
        fun addWaypoints(ids: LongArray)
    }

    fun getWaypointActionMode(): WaypointActionMode?

    fun showWaypoints(ids: LongArray)

    fun getRouteActionMode(): ActionMode?

    fun restoreTrimBBox(bbox: RectF?)

    fun showDistance(from: GeoPoint, to: GeoPoint)
}
