package com.miberen.mapapp

import android.location.Location
import android.os.Binder
import navigation.NavigationState
import navigation.RoutePoint
import sensors.NetworkInfo2

/**
 * What a client bound to the [TrackingService] hears from it; registered with
 * TrackingBinder.addListener.
 */
interface ITrackingListener {
    /** The last location, handed over when the listener registers. */
    fun onLocationChanged(location: Location?, info: NetworkInfo2?)

    /** A new fix; [inBackground] is true when the service runs without a bound screen. */
    fun onLocationReceived(loc: Location, info: NetworkInfo2?, inBackground: Boolean)

    fun onRoutePointAdded(newRoutePoint: RoutePoint)

    /** The state of the running navigation after a new fix. */
    fun onNavigationUpdate(navigationUpdateInfo: NavigationState)

    fun onTrackSaved(trackId: Long)

    /** The state bits of the service (TrackingService.STATE_*) changed. */
    fun onStateChanged(state: Int, previousState: Int)

    /** The listener's side of the binder. */
    abstract class Stub : Binder(), ITrackingListener
}
