package sensors

import android.location.Location
import android.os.Bundle
import android.os.Parcel
import app.geo.DistanceCalculator
import app.geo.PointReducer
import app.geo.TrackPointCache
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import navigation.LocationTracker
import navigation.NavigableRoute
import navigation.NavigationStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeometryTest {

    private val calc = DistanceCalculator()

    @Test
    fun greatCircleDistanceAndBearing() {
        // A degree of longitude on the equator and a quarter meridian on the mean-radius sphere.
        assertEquals(111195.08, calc.distance(GeoPoint(0.0, 0.0), GeoPoint(0.0, 1.0)), 0.05)
        assertEquals(10007557.2, calc.distance(GeoPoint(0.0, 0.0), GeoPoint(90.0, 0.0)), 0.5)
        // distanceBetween with four numbers takes longitude first.
        assertEquals(111195.08, calc.distanceBetween(1.0, 0.0, 0.0, 0.0), 0.05)
        assertEquals(0.0, calc.bearing(GeoPoint(0.0, 0.0), GeoPoint(1.0, 0.0)), 1e-9)
        assertEquals(90.0, calc.bearing(GeoPoint(0.0, 0.0), GeoPoint(0.0, 1.0)), 1e-9)
        assertEquals(270.0, calc.bearing(GeoPoint(0.0, 0.0), GeoPoint(0.0, -1.0)), 1e-9)
        // Heading east from 60 N the great circle starts slightly north of east.
        assertEquals(89.13, calc.bearing(GeoPoint(60.0, 0.0), GeoPoint(60.0, 2.0)), 0.01)

        // A route adds up its legs and keeps the distance passed at each point.
        val route = NavigableRoute.create(
            RouteResponse(RouteInfo("r"), listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 1.0), GeoPoint(1.0, 1.0)))
        )
        assertEquals(2 * 111195.08, route.totalLength, 0.1)
        assertEquals(111195.08, route.routePoints[1].passedDistance, 0.05)
        assertTrue(route.boundingBox.contains(0.5, 0.5))
    }

    @Test
    fun trackerFollowsTheRoute() {
        val route = NavigableRoute.create(
            RouteResponse(RouteInfo("r"), listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.01), GeoPoint(0.0, 0.02)))
        )
        val tracker = LocationTracker(route)
        val ctx = RuntimeEnvironment.getApplication()
        val first = tracker.updateLocation(ctx, location(0.0, 0.0))
        assertTrue(first.recalculating)
        assertEquals(route.totalLength, first.remainingDistance, 1.0)
        // 5 m beside the middle of the first leg: the first point is passed, the second is next,
        // and the position snaps onto the leg, a quarter of the route done.
        val second = tracker.updateLocation(ctx, location(0.00005, 0.005))
        assertEquals(NavigationStatus.OnRoute, second.status)
        assertEquals(route.routePoints[1], route.currentPoint)
        assertEquals(0.005, second.nextLocation!!.longitude, 1e-6)
        assertEquals(0.0, second.nextLocation!!.latitude, 1e-6)
        assertEquals(route.totalLength * 0.75, second.remainingDistance, 1.0)
    }

    @Test
    fun boundingBoxContainsUnionAndExtension() {
        val box = BoundingBox(28.85, -15.9, 27.8, -17.1)
        assertTrue(box.contains(28.3, -16.5))
        assertTrue(box.contains(GeoPoint(28.85, -17.1)))
        assertFalse(box.contains(29.0, -16.5))
        assertFalse(box.contains(28.3, -15.0))
        assertTrue(box.intersects(BoundingBox(30.0, -16.0, 28.0, -20.0)))
        assertFalse(box.intersects(BoundingBox(30.0, -10.0, 29.0, -12.0)))
        assertFalse(BoundingBox().contains(0.0, 0.0))

        // An empty box grows to the points; extending by a null or empty box changes nothing.
        val grown = BoundingBox().extend(GeoPoint(1.0, 2.0)).extend(GeoPoint(-1.0, 5.0))
        assertEquals(BoundingBox(1.0, 5.0, -1.0, 2.0), grown)
        assertEquals(grown, BoundingBox(grown).extend(null).extend(BoundingBox()))
        assertEquals(BoundingBox(28.85, 5.0, -1.0, -17.1), grown.union(box))
        assertEquals(grown, BoundingBox.parse(grown.toDbString()))

        // A track cache takes its bounds from its points and extends them by its parent's.
        val parent = loaded(TrackPointCache(), listOf(GeoPoint(10.0, 10.0), GeoPoint(11.0, 12.0)))
        val child = loaded(TrackPointCache(parent), listOf(GeoPoint(0.0, 0.0), GeoPoint(1.0, 1.0)))
        assertEquals(BoundingBox(11.0, 12.0, 0.0, 0.0), child.bounds)
        assertEquals(4, child.pointsFor(18, 1f).size)
        // The parent's points come first, but the start is the cache's own first point.
        assertEquals(GeoPoint(0.0, 0.0), child.startPoint)
    }

    @Test
    fun reducerKeepsEndsAndCorners() {
        // 1 m off the line is dropped at a tolerance of 10 (m²); the corner 1 km away is kept.
        val points = listOf(GeoPoint(0.0, 0.0), GeoPoint(0.00001, 0.005), GeoPoint(0.0, 0.01), GeoPoint(0.01, 0.01))
        val reduced = PointReducer(PointReducer.Strategy.Default(), GeoPoint(0.0, 0.0)).reduce(10f, points)
        assertEquals(listOf(points[0], points[2], points[3]), reduced)
    }

    @Test
    fun pointsTravelInParcels() {
        val gp = GeoPoint(50.1, 8.6, 120f).apply { setAttribute("label", "Home") }
        val wp = Waypoint("Summit", 28.27, -16.64, 1000L).apply { id = 7; altitude = 3715f; isPinned = true }
        val bundle = Bundle().apply {
            putParcelable("gp", gp)
            putParcelable("wp", wp)
            putParcelable("bbox", BoundingBox(1.0, 2.0, 0.0, 1.0))
        }
        val parcel = Parcel.obtain()
        parcel.writeBundle(bundle)
        parcel.setDataPosition(0)
        val back = parcel.readBundle(javaClass.classLoader)!!
        val gp2 = back.getParcelable<GeoPoint>("gp")!!
        assertEquals(gp, gp2)
        assertEquals("Home", gp2.getAttribute("label"))
        val wp2 = back.getParcelable<Waypoint>("wp")!!
        assertEquals(listOf(7L, "Summit", 3715.0, true), listOf(wp2.id, wp2.name, wp2.altitude(), wp2.isPinned))
        assertEquals(BoundingBox(1.0, 2.0, 0.0, 1.0), back.getParcelable<BoundingBox>("bbox"))
        parcel.recycle()
    }

    private fun location(lat: Double, lon: Double) = Location("gps").apply {
        latitude = lat
        longitude = lon
        accuracy = 5f
    }

    private fun loaded(cache: TrackPointCache, points: List<GeoPoint>): TrackPointCache {
        val latch = CountDownLatch(1)
        cache.loadPoints(points, object : TrackPointCache.Callback {
            override fun onLoaded(cache: TrackPointCache) = latch.countDown()
        })
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        return cache
    }
}
