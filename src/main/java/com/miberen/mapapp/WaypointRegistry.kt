package com.miberen.mapapp

import sensors.Waypoint

/**
 * Hands changes made on other screens to the map, which applies them in onResume: waypoints
 * pinned or unpinned, waypoints and route points deleted, the item last selected.
 */
object WaypointRegistry {

    /** Id of the waypoint last pinned on another screen; -1 when none is waiting. */
    @set:JvmName("assignLastPinTime")
    var lastPinTime: Long = -1L

    /** Id of the waypoint last added on another screen; -1 when none is waiting. */
    @set:JvmName("assignLastUnpinTime")
    var lastUnpinTime: Long = -1L

    /** Ids of route points deleted since the map last showed them; null when none. */
    var deletedRouteIds: ArrayList<Long>? = null

    /** Ids of waypoints deleted since the map last showed them; null when none. */
    var deletedWaypointIds: ArrayList<Long>? = null

    val pinnedWaypoints = ArrayList<Waypoint?>()

    val unpinnedWaypoints = ArrayList<Waypoint>()

    @set:JvmName("assignSelectedItem")
    var selectedItem: Any? = null

    fun setLastPinTime(id: Long) {
        lastPinTime = id
    }

    fun setLastUnpinTime(id: Long) {
        lastUnpinTime = id
    }

    fun setSelectedItem(item: Any?) {
        selectedItem = item
    }

    /** Notes [wp]'s pinned state for the map: it is shown there on resume if pinned, else taken off. */
    fun update(wp: Waypoint) {
        pinnedWaypoints.removeAll { it?.id == wp.id }
        unpinnedWaypoints.removeAll { it.id == wp.id }
        if (wp.isPinned) pinnedWaypoints.add(wp) else unpinnedWaypoints.add(wp)
    }
}
