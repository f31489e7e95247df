package com.miberen.mapapp

import android.content.Intent
import sensors.Waypoint

/**
 * Reads the waypoints an intent hands to the map ("com.miberen.view.wpoints"): a list under
 * "waypoints", or a single one under "waypoint".
 */
object WaypointIntentHelper {

    fun getWaypoints(intent: Intent): List<Waypoint>? {
        @Suppress("DEPRECATION")
        intent.getParcelableArrayListExtra<Waypoint>("waypoints")?.let { return it }
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra<Waypoint>("waypoint")?.let { listOf(it) }
    }
}
