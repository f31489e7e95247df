package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import app.routes.RouteStore
import app.waypoints.CircleOverlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensors.GeoPoint
import sensors.RouteInfo
import tileserver.TileServer
import java.io.File

/** The map screen: where it opens (marked), and a stored route drawn on it. */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        prepareMapScreen()
    }

    @After
    fun tearDown() = ActivityRegistry.clearInstance()

    private fun openMap(intent: Intent): TeneriffaMapsActivity {
        val act = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        return act
    }

    @Test
    fun opensAtTheStartLocationAndDrawsAStoredRoute() {
        val start = Intent(app, TeneriffaMapsActivity::class.java).putExtra("map_start_location", GeoPoint(28.3, -16.5))
        val map = openMap(start)
        assertEquals(28.3, map.mapView.getMapCenter().latitude, 1e-4)
        assertEquals(-16.5, map.mapView.getMapCenter().longitude, 1e-4)
        // The start location is marked with the picked-location circle (overlay 1).
        assertEquals(28.3, (map.getOverlayManager(0)!!.getOverlay(1) as CircleOverlay).position!!.latitude, 1e-9)

        val points = listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6), GeoPoint(28.25, -16.55))
        val routeId = RouteStore.getInstance(app).insertRoute(RouteInfo(-1L, "ridge"), points)
        map.displayRoutes(longArrayOf(routeId))

        val overlay = map.getOverlayManager(0)!!.getRouteOverlay()!!
        assertEquals(routeId, overlay.routeId)
        assertEquals(3, overlay.pointCount())
        assertTrue(map.mapView.getBoundingBox().contains(28.2, -16.6))
    }

    @Test
    fun fetchesCachesAndDrawsTheStartLayersTilesFromTheTileServer() {
        val server = TileServer.start()
        try {
            goOnline()
            val map = openMap(Intent(app, TeneriffaMapsActivity::class.java))
            waitFor { map.mapView.tiledMapLayer != null && drawnTiles(map.mapView) > 0 }
            assertTrue(server.requests.get() > 0)
            val cache = File(AppStorageHelper.getStorageRoot(app), "tilecache/" + map.mapView.tiledMapLayer!!.cachePrefix)
            assertTrue(cache.walk().any { it.isFile })
        } finally {
            server.stop()
        }
    }
}
