package com.miberen.mapapp

import android.app.Activity
import app.routes.WaypointDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sensors.GeoPoint
import sensors.Waypoint

/** Computing a route of stored waypoints on the map's route overlay (job 23); mapping a track's times (job 29). */
@RunWith(RobolectricTestRunner::class)
class RouteAndTrackTimesTest {

    @After
    fun close() = WaypointDatabase.clearInstance()

    @Test
    fun routeComputeTaskShowsTheStoredWaypointsInTheirOrder() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val db = WaypointDatabase.getInstance(activity)
        val a = db.addWaypoint(Waypoint("A", 28.27, -16.64, 1000L))
        val b = db.addWaypoint(Waypoint("B", 28.55, -16.20, 1000L))
        val manager = OverlayManager(activity, TestMapViews.offlineMapView(activity, 256, 10))

        val points = RouteComputeTask(manager, longArrayOf(b, 4711L, a)).run()

        assertEquals(listOf(GeoPoint(28.55, -16.20), GeoPoint(28.27, -16.64)), points)
        val overlay = manager.getOverlay(10) as P2PRouteOverlay
        assertEquals(listOf(b, a), overlay.waypointIds)
        assertEquals(1, overlay.mode)
    }

    @Test
    fun trackTimeMapperOffsetsTheStartByTheShareOfTheDistance() {
        val mapper = TrackTimeMapper(1_000_000L)
        val reused = TrackPoint()
        val point = mapper.fillTrackPoint(250f, 1000f, 0f, reused)
        assertSame(reused, point)
        // the point has no distance to go, so its ETA is the time set
        assertEquals(1_000_250L, point.getEta())
        // a positive net travel time adds 10 * 60 / netTimeOffset hours
        assertEquals(1_000_250L + 432_000_000L, mapper.fillTrackPoint(250f, 1000f, 5f, null).getEta())
    }
}
