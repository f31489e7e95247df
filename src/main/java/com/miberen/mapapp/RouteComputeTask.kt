/*
 * Marks the route overlay busy and gives back whatever it computes for the given point ids.
 */
package com.miberen.mapapp

class RouteComputeTask(private val overlayManager: OverlayManager, private val pointIds: LongArray) {

    fun run(): Any {
        val routeOverlay = overlayManager.getOverlay(10) as P2PRouteOverlay
        routeOverlay.setBusy(true)
        return routeOverlay.computeRoute(pointIds)
    }
}
