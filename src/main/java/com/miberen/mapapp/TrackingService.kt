package com.miberen.mapapp

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import app.geo.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The background service that follows the device's location while the app runs: started at
 * start-up, bound by the map. Bound clients get a [TrackingBinder] and hear each new location
 * through a [Callback].
 */
class TrackingService : Service() {

    /** Receives the locations the service gets. */
    fun interface Callback {
        fun onLocation(location: Location)
    }

    /** The binder the service hands to bound clients. */
    open inner class ServiceBinder : Binder() {
        val service: TrackingService
            get() = this@TrackingService

        fun addListener(callback: Callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback)
            lastLocation?.let { callback.onLocation(it) }
        }

        fun removeListener(callback: Callback) {
            callbacks.remove(callback)
        }

        fun currentLocation(): Location? = lastLocation

        /** Whether location updates are running. */
        fun state(): Boolean = locating
    }

    inner class TrackingBinder : ServiceBinder()

    private val binder = TrackingBinder()
    private val callbacks = CopyOnWriteArrayList<Callback>()

    @Volatile
    private var lastLocation: Location? = null
    private var locating = false

    private val locationListener = LocationListener { location -> onNewLocation(location) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startLocationUpdates()
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        startLocationUpdates()
        return binder
    }

    override fun onDestroy() {
        stopLocationUpdates()
        callbacks.clear()
        super.onDestroy()
    }

    private fun onNewLocation(location: Location) {
        lastLocation = location
        callbacks.forEach { it.onLocation(location) }
    }

    /**
     * Requests GPS (and network) locations once the location permission is granted; without it
     * nothing is requested.
     */
    private fun startLocationUpdates() {
        if (locating) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.log("TrackingService: no location permission")
            return
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (lm.allProviders.contains(provider)) {
                    lm.getLastKnownLocation(provider)?.let { if (lastLocation == null) lastLocation = it }
                    lm.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper())
                    locating = true
                }
            }
        } catch (e: SecurityException) {
            Logger.report(e)
        }
    }

    private fun stopLocationUpdates() {
        if (!locating) return
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        locating = false
    }
}
