/*
 * A single process-wide holder for the selected route, cached track and route lists, and waypoints
 * sorted into pinned and unpinned sets.
 */
package com.miberen.mapapp

import app.geo.Logger
import sensors.RouteResponse
import sensors.TrackInfo
import sensors.Waypoint

/**
 * Cache for selected items and pinned waypoints.
 */
object SelectionCache {
    val pinnedWaypoints: HashSet<Waypoint> = HashSet()
    val unpinnedWaypoints: HashSet<Waypoint> = HashSet()

    var selectedItem: RouteResponse? = null

    var lastPinTime: Long = -1L
    var lastUnpinTime: Long = -1L
    var selectedIndex: Int = 0

    var tracks: ArrayList<TrackInfo>? = null
    var routes: ArrayList<RouteResponse>? = null

    fun updatePinState(wp: Waypoint) {
        val pinned = wp.pinned()
        // The if-else yields the set the waypoint does not belong in, and the trailing remove
        // takes it out of that set. For example, a pinned waypoint is added to pinnedWaypoints and
        // removed from unpinnedWaypoints.
        if (pinned) {
            pinnedWaypoints.add(wp)
            unpinnedWaypoints
        } else {
            unpinnedWaypoints.add(wp)
            pinnedWaypoints
        }.remove(wp)

        Logger.info("new pinned   waypoints: ${pinnedWaypoints.size}")
        Logger.info("new unpinned waypoints: ${unpinnedWaypoints.size}")
    }

}
