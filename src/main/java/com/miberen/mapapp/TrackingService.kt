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
import app.routes.WaypointDatabase
import navigation.LocationTracker
import navigation.NavigableRoute
import navigation.NavigationState
import navigation.NavigationStatus
import sensors.GeoPoint
import sensors.AltitudeSource
import sensors.NetworkInfo2
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The background service that follows the device's location while the app runs: started at
 * start-up, bound by the map. Bound clients get a [TrackingBinder] and hear each new location
 * through a [Callback].
 *
 * It also runs the tracking session: the recording of a track (its points go to the track store,
 * see TrackingRecording.kt) and the "go to" target. The session is told by the state bits
 * (STATE_*), which the binder hands out as flags.
 */
class TrackingService : Service() {

    /** Receives the locations the service gets. */
    fun interface Callback {
        fun onLocation(location: Location)
    }

    /** Where a recording puts its points: the track store's recording track. */
    interface RecordingStore {
        fun recordPoint(location: Location)

        /** Closes the running segment: the points recorded so far form one segment. */
        fun endSegment()

        /** Deletes the points recorded so far. */
        fun discard()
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

        /** The listener hears the last location at once, then each fix, state and navigation update. */
        fun addListener(listener: ITrackingListener) {
            if (!listeners.contains(listener)) listeners.add(listener)
            listener.onLocationChanged(lastLocation, lastHeading)
        }

        fun removeListener(listener: ITrackingListener) {
            listeners.remove(listener)
        }

        /**
         * The callback hears the last location at once, then each fix (as it comes and as the last
         * location), each navigation update and the progress of the recording.
         */
        fun registerCallback(callback: TrackingServiceCallback) {
            if (!trackingCallbacks.contains(callback)) trackingCallbacks.add(callback)
            callback.onLastLocation(lastLocation, lastHeading)
        }

        fun unregisterCallback(callback: TrackingServiceCallback) {
            trackingCallbacks.remove(callback)
        }

        fun currentLocation(): Location? = lastLocation

        /** Whether location updates are running. */
        fun state(): Boolean = locating
    }

    inner class TrackingBinder : ServiceBinder() {

        /** The state bits of the session (STATE_*). */
        fun getFlags(): Int = trackingState

        fun getTrackingState(): Int = trackingState

        fun getState(): Int = trackingState

        val recordingState: Int
            get() = trackingState

        @get:JvmName("flagBits")
        val flags: Int
            get() = trackingState

        /** The state bits as the map reads them: 0 while no session (recording, "go to", route) runs. */
        fun getTrackId(): Long = trackingState.toLong()

        /** The id of the "go to" target or of the route followed, -1 without one. */
        val currentTrackId: Long
            get() = targetId

        /** The location and name of the "go to" target. */
        fun getLocation(): Location? = target

        fun getTrackName(): String? = targetName

        /** The places where the running recording was paused, oldest first. */
        val stopLocations: List<Location>
            get() = ArrayList(stops)

        // --- the values measured from the locations, for the data fields ---

        /** 512: a "go to" target is set; 1024: a route is followed. */
        val capabilities: Int
            get() = (if (target != null) CAPABILITY_DESTINATION else 0) or
                (if (trackingState and STATE_ROUTE != 0) CAPABILITY_ROUTE else 0)

        /** The current speed in m/s. */
        val speed: Float
            get() = lastLocation?.speed ?: 0f

        /** Distance over moving time of the recording, m/s. */
        val averageSpeed: Float
            get() = if (movingMillis > 0) (averageDistance / (movingMillis / 1000.0)).toFloat() else 0f

        /** The distance recorded, in metres. */
        val distanceTravelled: Double
            get() = distance

        val distanceToDestination: Float
            get() = destinationDistance

        val destinationDistance: Float
            get() {
                val loc = lastLocation ?: return 0f
                return target?.let { loc.distanceTo(it) } ?: 0f
            }

        val courseToDestination: Float
            get() {
                val loc = lastLocation ?: return 0f
                return target?.let { loc.bearingTo(it) } ?: 0f
            }

        val destinationLabel: String?
            get() = targetName

        /** Time to the target at the average (else the current) speed, ms; 0 when unknown. */
        val timeToGo: Long
            get() {
                val v = if (averageSpeed > 0f) averageSpeed else speed
                return if (target != null && v > 0f) (destinationDistance / v * 1000).toLong() else 0L
            }

        /** The altitude of the last fix with its accuracy. */
        val gpsStatus: AltitudeSource?
            get() = lastLocation?.takeIf { it.hasAltitude() }?.let {
                AltitudeSource(it.altitude, if (it.hasVerticalAccuracy()) it.verticalAccuracyMeters else it.accuracy, 0)
            }

        /** Climb over distance between the last two fixes, in percent. */
        val slope: Float
            get() = lastSlope

        /** The heading from the last two fixes. */
        val orientation: NetworkInfo2?
            get() = lastHeading

        /** Climb rate between the last two fixes, m/s. */
        val verticalSpeed: Float
            get() = lastVerticalSpeed

        /** Climb over the time of the recording, m/s. */
        val verticalSpeedAvg: Float
            get() = if (climbMillis > 0) (climb / (climbMillis / 1000.0)).toFloat() else 0f

        val bearingAccuracy: Float
            get() = lastLocation?.takeIf { it.hasBearingAccuracy() }?.bearingAccuracyDegrees ?: 0f

        val bearing: Float
            get() = lastLocation?.bearing ?: 0f

        val lastLocation: Location?
            get() = this@TrackingService.lastLocation

        /** The age of the last fix in ms, -1 without a fix. */
        val lastFixTime: Long
            get() = lastLocation?.let { System.currentTimeMillis() - it.time } ?: -1L

        /** The id of the route followed (its track in the route store), -1 without one. */
        val trackStartTime: Long
            get() = if (trackingState and STATE_ROUTE != 0) targetId else -1L

        val elevation: Float
            get() = lastLocation?.altitude?.toFloat() ?: 0f

        /** Starts the given measured values anew: 1 the average climb rate, 2 the average speed, 4 the distance. */
        fun reset(values: Int) {
            if (values and 1 != 0) {
                climb = 0.0
                climbMillis = 0L
            }
            if (values and 2 != 0) {
                averageDistance = 0.0
                movingMillis = 0L
            }
            if (values and 4 != 0) distance = 0.0
        }

        /** The state of the running navigation after the last fix. */
        fun getNavigationState(): NavigationState? = navigationState

        /** The route navigated, null without one. */
        fun getNavigableRoute(): NavigableRoute? = routeTracker?.navigableRoute

        /** Navigates along the given route: each fix is matched to it; the route navigated already goes on. */
        fun startNavigation(route: NavigableRoute) {
            if (routeTracker?.navigableRoute === route) return
            routeTracker = LocationTracker(route)
            followRoute(route.routeInfo.id)
        }

        /** Ends the recording and the navigation (before the app closes). */
        fun stopTrackingSession() = stop()

        /** Asks for location updates again (after a permission was granted) and rechecks the GPS. */
        fun refresh() {
            startLocationUpdates()
            updateGpsState()
        }

        /** Pauses the recording: no points until [resume]; the running segment is closed here. */
        fun pause() = pauseRecording()

        fun resume() = resumeRecording()

        fun pauseRecording() = this@TrackingService.pauseRecording()

        fun togglePause() {
            if (trackingState and STATE_RECORDING_PAUSED != 0) resumeRecording() else pauseRecording()
        }

        /**
         * Ends the recording before its points are saved: no more points, the last segment closed;
         * the points stay in the store for saving.
         */
        fun prepareStop() = endRecording()

        /** Ends the "go to" target and the recording (its points stay in the store). */
        fun stop() {
            stopTracking()
            endRecording()
        }

        /** Ends the recording and deletes its points. */
        fun discardTracking() {
            val store = recordingStore
            endRecording()
            store?.discard()
        }

        /** Sets the "go to" target; always accepted. */
        fun navigateTo(latitude: Double, longitude: Double, name: String?, id: Long): Boolean {
            target = Location("target").also {
                it.latitude = latitude
                it.longitude = longitude
            }
            targetName = name
            targetId = id
            routeTracker = null
            changeState(STATE_GOTO, STATE_ROUTE or STATE_PAUSED)
            return true
        }

        /** Makes the stored waypoint [wpId] the "go to" target; false if there is no such waypoint. */
        fun startWaypointNavigation(wpId: Long): Boolean {
            val wp = WaypointDatabase.getOrCreate(service).getWaypoint(wpId) ?: return false
            return navigateTo(wp.latitude, wp.longitude, wp.name, wp.id)
        }

        /** Makes the given waypoint the "go to" target (the navigation asked for before a permission). */
        fun addWaypoint(latitude: Double, longitude: Double, altitude: Float, id: Long) {
            navigateTo(latitude, longitude, null, id)
            target?.altitude = altitude.toDouble()
        }

        /** Pauses the "go to" target: it stays set. */
        fun pauseTracking() {
            if (trackingState and (STATE_GOTO or STATE_ROUTE) != 0) changeState(STATE_PAUSED, 0)
        }

        fun resumeTracking() {
            changeState(0, STATE_PAUSED)
        }

        /** The point of the followed route the last fix was matched to; null without a route. */
        fun getRoutePoint(): GeoPoint? = if (routeTracker != null) navigationState?.location else null

        /**
         * Hands the service a made-up fix at the last location (0/0 without one) with the given
         * speed (m/s), altitude (m), bearing and accuracy, as if the GPS had sent it.
         */
        fun setSimulatedLocation(speed: Double, altitude: Double, bearing: Double, accuracy: Double) {
            val fix = Location(lastLocation ?: Location(LocationManager.GPS_PROVIDER))
            fix.speed = speed.toFloat()
            fix.altitude = altitude
            fix.bearing = bearing.toFloat()
            fix.accuracy = accuracy.toFloat()
            fix.time = System.currentTimeMillis()
            onNewLocation(fix)
        }

        fun stopNavigation() = stopTracking()

        fun stopTrackingNavigation() = stopTracking()

        /** Drops the "go to" target or the route followed. */
        fun stopTracking() {
            routeTracker = null
            navigationState = null
            target = null
            targetName = null
            targetId = -1L
            changeState(0, STATE_GOTO or STATE_ROUTE or STATE_PAUSED)
        }
    }

    private val binder = TrackingBinder()
    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val listeners = CopyOnWriteArrayList<ITrackingListener>()
    private val trackingCallbacks = CopyOnWriteArrayList<TrackingServiceCallback>()

    @Volatile
    private var lastLocation: Location? = null
    private var locating = false

    @Volatile
    private var trackingState = 0
    private var recordingStore: RecordingStore? = null
    private var recordingSince = 0L
    /** Points recorded since the last segment was closed. */
    private var segmentPoints = 0
    /** Segments the recording has closed. */
    private var segments = 0
    private val stops = CopyOnWriteArrayList<Location>()
    private var target: Location? = null
    private var targetName: String? = null
    private var targetId = -1L
    private var routeTracker: LocationTracker? = null
    private var navigationState: NavigationState? = null

    // measured from the locations of the recording
    private var distance = 0.0
    private var averageDistance = 0.0
    private var movingMillis = 0L
    private var climb = 0.0
    private var climbMillis = 0L
    private var lastSlope = 0f
    private var lastVerticalSpeed = 0f
    private var lastHeading: NetworkInfo2? = null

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
        endRecording()
        stopLocationUpdates()
        callbacks.clear()
        listeners.clear()
        trackingCallbacks.clear()
        super.onDestroy()
    }

    private fun onNewLocation(location: Location) {
        lastLocation?.let { measure(it, location) }
        lastLocation = location
        var recorded = false
        // Only fixes taken after the recording started or resumed are stored.
        if (trackingState and STATE_RECORDING != 0 && location.time >= recordingSince) {
            try {
                recordingStore?.let {
                    it.recordPoint(location)
                    recorded = true
                    segmentPoints++
                    notifyProgress()
                }
            } catch (e: Exception) {
                Logger.report(e)
            }
        }
        callbacks.forEach { it.onLocation(location) }
        listeners.forEach { it.onLocationReceived(location, lastHeading, recorded) }
        trackingCallbacks.forEach {
            it.onLocation(location, lastHeading, false)
            it.onLastLocation(location, lastHeading)
        }
        updateNavigation(location)
    }

    /** Matches the fix to the route navigated, or measures it against the "go to" target. */
    private fun updateNavigation(location: Location) {
        if (trackingState and STATE_PAUSED != 0) return
        val tracker = routeTracker
        val goal = target
        val state = when {
            tracker != null -> tracker.updateLocation(this, location)
            goal != null -> NavigationState(GeoPoint.fromLocation(location)).also {
                it.nextLocation = GeoPoint.fromLocation(goal)
                it.remainingDistance = location.distanceTo(goal).toDouble()
                it.traveledDistance = distance
                // Arrived once the target lies within the fix's accuracy, or as near as a route point counts as reached.
                it.routeEnded = it.remainingDistance <= maxOf(ARRIVAL_DISTANCE, location.accuracy.toDouble())
                it.status = if (it.routeEnded) NavigationStatus.RouteEndReached else NavigationStatus.OnRoute
            }
            else -> return
        }
        navigationState = state
        listeners.forEach { it.onNavigationUpdate(state) }
        trackingCallbacks.forEach { it.onPoint(state) }
    }

    /** Updates the measured values from two successive fixes; distances count while recording. */
    private fun measure(from: Location, to: Location) {
        val d = from.distanceTo(to).toDouble()
        // the fixes' elapsed realtime when both carry it, as their clock times may jump
        val dt = if (from.elapsedRealtimeNanos > 0 && to.elapsedRealtimeNanos > 0) (to.elapsedRealtimeNanos - from.elapsedRealtimeNanos) / 1_000_000 else to.time - from.time
        if (d > 0) lastHeading = NetworkInfo2(from.bearingTo(to), NetworkInfo2.OrientationSource.GPS_DELTA, d, from.bearingTo(to).toDouble(), to.provider)
        val hasAltitudes = from.hasAltitude() && to.hasAltitude()
        val dz = if (hasAltitudes) to.altitude - from.altitude else 0.0
        lastSlope = if (hasAltitudes && d > 0) (dz / d * 100).toFloat() else 0f
        lastVerticalSpeed = if (hasAltitudes && dt > 0) (dz / (dt / 1000.0)).toFloat() else 0f
        if (trackingState and STATE_RECORDING == 0 || dt <= 0) return
        distance += d
        averageDistance += d
        if (to.speed > MOVING_SPEED || d / (dt / 1000.0) > MOVING_SPEED) movingMillis += dt
        if (hasAltitudes) {
            climb += dz
            climbMillis += dt
        }
    }

    /**
     * Starts a recording into the given store, or resumes the paused one. A new recording drops
     * the stop locations of the last one.
     */
    fun startRecording(store: RecordingStore) {
        if (trackingState and STATE_RECORDING_PAUSED != 0 && recordingStore != null) {
            resumeRecording()
            return
        }
        if (trackingState and STATE_RECORDING != 0) return
        recordingStore = store
        segmentPoints = 0
        segments = 0
        binder.reset(1 or 2 or 4)
        stops.clear()
        recordingSince = System.currentTimeMillis()
        startLocationUpdates()
        changeState(STATE_TRACKING or STATE_RECORDING, STATE_RECORDING_PAUSED)
        updateGpsState()
    }

    /** Follows the given route in place of a "go to" target. */
    fun followRoute(routeId: Long) {
        target = null
        targetName = null
        targetId = routeId
        changeState(STATE_ROUTE, STATE_GOTO or STATE_PAUSED)
    }

    private fun pauseRecording() {
        if (trackingState and STATE_RECORDING == 0) return
        closeSegment()
        lastLocation?.let { stops.add(Location(it)) }
        changeState(STATE_RECORDING_PAUSED, STATE_RECORDING)
    }

    private fun resumeRecording() {
        if (trackingState and STATE_RECORDING_PAUSED == 0) return
        recordingSince = System.currentTimeMillis()
        changeState(STATE_RECORDING, STATE_RECORDING_PAUSED)
    }

    private fun endRecording() {
        if (trackingState and STATE_RECORDING != 0) closeSegment()
        recordingStore = null
        changeState(0, STATE_TRACKING or STATE_RECORDING or STATE_RECORDING_PAUSED or STATE_NO_GPS)
    }

    /** Closes the running segment, unless it holds no point. */
    private fun closeSegment() {
        if (segmentPoints == 0) return
        recordingStore?.endSegment()
        segmentPoints = 0
        segments++
    }

    /** Sets STATE_NO_GPS while a recording runs with the GPS switched off. */
    private fun updateGpsState() {
        if (trackingState and STATE_TRACKING == 0) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) changeState(0, STATE_NO_GPS) else changeState(STATE_NO_GPS, 0)
    }

    private fun changeState(set: Int, clear: Int) {
        val previous = trackingState
        trackingState = (previous and clear.inv()) or set
        if (trackingState != previous) {
            listeners.forEach { it.onStateChanged(trackingState, previous) }
            // The recording's progress changes with the state too (started, paused, ended).
            notifyProgress()
        }
    }

    /** Tells the callbacks the points of the running segment and the segments closed. */
    private fun notifyProgress() {
        trackingCallbacks.forEach { it.onProgress(segmentPoints, segments) }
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

    companion object {
        /** Tracking asked for while the GPS is switched off. */
        const val STATE_NO_GPS = 1

        /** A recording session exists (running or paused). */
        const val STATE_TRACKING = 2

        /** The "go to" target or the route followed is paused. */
        const val STATE_PAUSED = 4

        /** A "go to" target is set. */
        const val STATE_GOTO = 16

        /** A route is followed. */
        const val STATE_ROUTE = 32

        /** The recording stores the locations. */
        const val STATE_RECORDING = 128

        /** The recording is paused. */
        const val STATE_RECORDING_PAUSED = 256

        /** Capabilities: a "go to" target, a route followed. */
        const val CAPABILITY_DESTINATION = 512
        const val CAPABILITY_ROUTE = 1024

        /** Within this distance (m) of the "go to" target it is reached, as the route tracker counts a route point reached. */
        private const val ARRIVAL_DISTANCE = 2.5

        /** Below this speed (m/s) the time does not count as moving. */
        private const val MOVING_SPEED = 0.5

        /** The track id the track store keeps the ongoing recording under. */
        const val RECORDING_TRACK_ID = 64558L
    }
}
