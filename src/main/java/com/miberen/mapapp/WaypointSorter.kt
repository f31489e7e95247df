/*
 * Puts search results on the map overlays and picks where to center. Results of type 1 are looked
 * up as stored waypoints for the waypoint overlay, and all other results go to the search results
 * overlay. The center and zoom then depend on how many results there are.
 */
package com.miberen.mapapp

import app.geocode.SearchResult
import app.routes.WaypointDatabase
import app.waypoints.SearchResultsOverlay
import layers.WaypointOverlay
import kotlin.jvm.internal.Ref
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.Waypoint

class WaypointSorter(private val results: List<SearchResult>, private val activity: BaseMapActivity2, private val singleResult: Ref.ObjectRef<SearchResult?>) {

    fun run(): BaseMapActivity2.CenterZoom? {
        // The partition keeps the original order within each group.
        val (registered, others) = results.partition { it.type == 1 }

        if (registered.isNotEmpty()) {
            val wpkList = mutableListOf<Waypoint>()
            // Ids that are not found in the waypoint database are dropped silently.
            registered.forEach { wp -> WaypointDatabase.getInstance(activity).getWaypoint(wp.id)?.also { wpk -> wpkList.add(wpk) } }

            val waypointOverlay = activity.getMapOverlayManager()?.getOverlay(2) as WaypointOverlay?
            waypointOverlay?.setWaypoints(wpkList)
        }
        // When a group is empty, its overlay is not touched and keeps whatever it showed before.
        if (others.isNotEmpty()) {
            val geoOverlay = activity.getMapOverlayManager()?.getOverlay(28) as SearchResultsOverlay?
            geoOverlay?.setResults(others)
        }

        var centerZoom: BaseMapActivity2.CenterZoom?
        if (results.size == 1) {
            val sr = results.first()
            singleResult.element = sr
            centerZoom = BaseMapActivity2.CenterZoom(GeoPoint(sr.lat, sr.lon), 16)
        } else if (results.size > 1) {
            // With several results, the box spans both groups, whether or not the waypoints were
            // found.
            centerZoom = activity.computeCenterAndZoom(BoundingBox.fromSearchResults(results), -1)
        } else {
            // An empty result list gives null, and singleResult is left unchanged.
            centerZoom = null
        }

        return centerZoom
    }
}
