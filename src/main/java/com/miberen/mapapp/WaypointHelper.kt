package com.miberen.mapapp

import androidx.fragment.app.FragmentActivity
import app.routes.WaypointDatabase

/**
 * Makes a stored waypoint the navigation target.
 */
object WaypointHelper {

    /** Returns true when the waypoint exists and the service accepted it as target. */
    fun selectWaypoint(activity: FragmentActivity, service: TrackingService.TrackingBinder, wpId: Long): Boolean {
        val wp = WaypointDatabase.getInstance(activity).getWaypoint(wpId) ?: return false
        return TrackingPermissionHelper.startWaypointNavigation(activity, service, wp)
    }
}
