package com.miberen.mapapp

import android.Manifest
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.geo.BitFlags
import app.geo.PermissionHelper
import sensors.GeoPoint

/** The map screen's tracking actions (key shortcuts, launcher shortcuts). */
object TrackingActions {

    /**
     * Starts following the device's location: with the location permission and the GPS on, the
     * service asks for locations; without the permission it is requested (code 20, on which the
     * tracking screen refreshes the service).
     */
    fun startLocateMe(activity: FragmentActivity, service: TrackingService.TrackingBinder?) {
        service ?: return
        if (!TrackingPermissionHelper.hasFineLocationPermission(activity)) {
            PermissionHelper.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 20)
        } else if (TrackingPermissionHelper.ensureGpsEnabled(activity)) {
            service.refresh()
        }
    }

    /** Starts a recording as the record button does, unless one runs already. */
    fun startTrackRecord(activity: FragmentActivity, service: TrackingService.TrackingBinder?) {
        service ?: return
        if (BitFlags.hasFlag(service.getFlags(), TrackingService.STATE_TRACKING or TrackingService.STATE_RECORDING or TrackingService.STATE_RECORDING_PAUSED)) return
        TrackingPermissionHelper.onTrackButtonPressed(activity, service)
    }

    /** Opens the map's sheet of the last location the service has; without one, says so. */
    fun showLocation(activity: BaseMapActivity2, service: TrackingService.TrackingBinder?) {
        val loc = service?.currentLocation()
        if (loc == null) {
            Toast.makeText(activity, R.string.tracking_no_location, Toast.LENGTH_SHORT).show()
        } else {
            activity.gestureHandler?.showGeoPointSheet(GeoPoint.fromLocation(loc))
        }
    }
}
