/*
 * Runs TrackingService under Robolectric through its binder: delivery of locations to listeners,
 * the case without permission, recording into a store, goto navigation, and navigation to a stored
 * waypoint. Each test builds the service, binds it by calling onBind directly, grants
 * ACCESS_FINE_LOCATION where fixes are needed, then simulates GPS fixes through the shadow
 * LocationManager and idles the main looper so they are delivered. Recording is checked through
 * the flags, the distance and speed values, and a RecordingStore that counts what it is handed.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import app.routes.TrackViewModel
import app.routes.WaypointDatabase
import sensors.Waypoint
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {

    /**
     * Each test gets a fresh Robolectric application, so the shared database instance is cleared
     * rather than carried into the next test.
     */
    @After
    fun close() = WaypointDatabase.clearInstance()


    private val app = RuntimeEnvironment.getApplication()

    /**
     * A GPS-provider fix stamped with the current wall-clock time.
     */
    private fun gpsFix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = System.currentTimeMillis()
    }

    @Test
    fun startedAndBoundServiceHandsLocationsToListeners() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(TrackingService::class.java, Intent(app, TrackingService::class.java))
        // The service is both started (flags 0, startId 1) and bound, which is the case where
        // state() reports true.
        controller.create().startCommand(0, 1)
        val binder = controller.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        assertTrue(binder.state())

        val heard = ArrayList<Location>()
        binder.addListener { heard.add(it) }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(gpsFix(28.3, -16.5))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, heard.size)
        // currentLocation holds the last delivered fix.
        assertEquals(28.3, binder.currentLocation()!!.latitude, 1e-9)
        controller.destroy()
    }

    @Test
    fun withoutPermissionNoUpdatesAreRequested() {
        // No permission is granted here, so state() is false and no location ever arrives.
        val controller = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        val binder = controller.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        assertTrue(!binder.state())
        assertNull(binder.currentLocation())
    }

    /**
     * Each fix advances the looper clock by two seconds first, so fixes in one test are two
     * seconds apart; idling afterwards delivers the fix.
     */
    private fun fix(lat: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        simulateFix(lat, -16.5)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startTrackingRecordsIntoTheTrackStoreAndDiscardDeletesThePoints() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(TrackingService::class.java).create()
        val binder = controller.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        // startTracking is given no store, so the points go to the store that
        // TrackViewModel.getOrCreate returns.
        binder.startTracking()
        fix(28.1); fix(28.2)
        val store = TrackViewModel.getOrCreate(app)
        assertTrue(store.hasRecordedPoints())
        binder.discardTracking()
        assertTrue(!store.hasRecordedPoints())
        // After the discard no state flag is left set.
        assertEquals(0, binder.getFlags())
        controller.destroy()
    }

    @Test
    fun recordingStoresPointsOnlyWhileRunningAndClosesSegmentsOnPause() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(TrackingService::class.java).create()
        val service = controller.get()
        val binder = service.onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        val recorded = ArrayList<Location>()
        var segments = 0
        var discarded = false
        // The map's "not while tracking" check (getTrackId) reads 0 while nothing is recorded.
        assertEquals(0L, binder.getTrackId())
        // The custom store records what the service hands it: each stored point, each segment end,
        // and whether discard was called.
        service.startRecording(object : TrackingService.RecordingStore {
            override fun recordPoint(location: Location) { recorded.add(location) }
            override fun endSegment() { segments++ }
            override fun discard() { discarded = true }
        })
        assertEquals(TrackingService.STATE_TRACKING or TrackingService.STATE_RECORDING, binder.getFlags())
        // While recording, getTrackId returns the same number as getFlags, so it is non-zero.
        assertEquals(binder.getFlags().toLong(), binder.getTrackId())

        fix(28.1); fix(28.2)
        // togglePause closes the segment and stops storing: the 28.3 fix is not recorded, and the
        // last stored point, 28.2, becomes the single stop location.
        binder.togglePause()
        fix(28.3)
        assertEquals(TrackingService.STATE_TRACKING or TrackingService.STATE_RECORDING_PAUSED, binder.recordingState)
        assertEquals(listOf(28.1, 28.2), recorded.map { it.latitude })
        assertEquals(1, segments)
        assertEquals(28.2, binder.stopLocations.single().latitude, 1e-9)
        // 28.1 to 28.2 is 0.1 degree of latitude, a leg of about 11.1 km. Over the two seconds
        // between the fixes that gives an average speed of about 5.5 km/s, which is leg / 2.0.
        val leg = recorded[0].distanceTo(recorded[1]).toDouble()
        assertEquals(leg, binder.distanceTravelled, 1.0)
        assertEquals(leg / 2.0, binder.averageSpeed.toDouble(), 1.0)
        // reset(4) sets the travelled distance back to 0.
        binder.reset(4)
        assertEquals(0.0, binder.distanceTravelled, 0.0)

        // The recording is paused by togglePause at this point; pause() followed by resume()
        // leaves it running again, so the 28.4 fix becomes the third stored point.
        binder.pause()
        binder.resume()
        fix(28.4)
        binder.discardTracking()
        assertEquals(3, recorded.size)
        assertEquals(2, segments)
        assertTrue(discarded)
        // After discardTracking the tracking state is 0 and the store's discard has run.
        assertEquals(0, binder.getTrackingState())
        controller.destroy()
    }

    @Test
    fun gotoTargetPausesResumesAndStops() {
        val binder = Robolectric.buildService(TrackingService::class.java).create().get()
            .onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        // navigateTo returns true and takes the track id and name from its arguments.
        assertTrue(binder.navigateTo(28.3, -16.6, "Teide", 7L))
        assertEquals(7L, binder.currentTrackId)
        assertEquals("Teide", binder.getTrackName())
        // Pausing adds STATE_PAUSED to STATE_GOTO and resuming removes it; stopping clears the
        // flags to 0, sets the track id to -1 and drops the target location.
        binder.pauseTracking()
        assertEquals(TrackingService.STATE_GOTO or TrackingService.STATE_PAUSED, binder.flags)
        binder.resumeTracking()
        assertEquals(TrackingService.STATE_GOTO, binder.flags)
        binder.stopTracking()
        assertEquals(0, binder.flags)
        assertEquals(-1L, binder.currentTrackId)
        assertNull(binder.getLocation())
    }

    @Test
    fun mapNavigatesToAStoredWaypointAndRefusesAnUnknownOne() {
        val binder = Robolectric.buildService(TrackingService::class.java).create().get()
            .onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        // addWaypoint returns the new id, so wpId + 1 is not stored; navigation to it is refused
        // and the state stays 0.
        val wpId = WaypointDatabase.getOrCreate(app).addWaypoint(Waypoint("Roque", 28.27, -16.64, 0L))
        assertTrue(!binder.startWaypointNavigation(wpId + 1))
        assertEquals(0, binder.getState())
        assertTrue(binder.startWaypointNavigation(wpId))
        assertEquals("Roque", binder.getTrackName())
        // The target location takes the stored waypoint's coordinates.
        assertEquals(28.27, binder.getLocation()!!.latitude, 1e-9)
        binder.stopNavigation()
        assertEquals(0, binder.getState())
    }
}
