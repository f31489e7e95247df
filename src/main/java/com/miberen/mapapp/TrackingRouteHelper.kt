package com.miberen.mapapp

import android.app.Activity
import android.widget.Toast

/** Whether a route may be put on the map while the tracking service runs. */
object TrackingRouteHelper {

    /**
     * False (with a notice) while the service follows another route than [routeId]: the map
     * shows the route followed; true otherwise.
     */
    fun canShowRoute(activity: Activity, service: TrackingService.TrackingBinder, routeId: Long): Boolean {
        if (service.capabilities and TrackingService.CAPABILITY_ROUTE == 0 || service.currentTrackId == routeId) return true
        Toast.makeText(activity, R.string.route_followed, Toast.LENGTH_LONG).show()
        return false
    }
}
