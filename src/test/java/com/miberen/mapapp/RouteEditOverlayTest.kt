package com.miberen.mapapp

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import app.geo.GeoUtils
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sensors.ScreenPoint

/** Drawing a route by tapping the map: taps add points, a tap on a point selects it, the selection is deleted. */
@RunWith(RobolectricTestRunner::class)
class RouteEditOverlayTest {

    private class Layer : TiledMapLayer(null, -1, "test", ".png", 18)

    private class Events : TileMapViewCallback {
        override fun onViewAttached(view: MapViewHolder) {}
        override fun onDoubleTap(e: MotionEvent) = false
        override fun onSingleTapConfirmed(e: MotionEvent) = false
        override fun onMotionEvent(event: MotionEvent) {}
        override fun onScroll(x: Float, y: Float) = false
        override fun onZoomLevelChanged(newZoomLevel: Int) {}
        override fun onOverzoomChanged(overzoomFactor: Float) {}
        override fun onHeadingChanged(heading: Float) {}
        override fun onProjectionChanged(newProjection: geo.Projection) {}
    }

    private fun tap(x: Float, y: Float) = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0)

    @Test
    fun tapsAddSelectAndDeletePoints() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ScreenTileMapView2(activity).apply {
            setOffline(true)
            measure(View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY))
            layout(0, 0, 512, 512)
            initialize(activity, Files.createTempDirectory("tiles").toFile(), Layer(), Events(), 0.0, 0.0, 12)
        }
        val overlay = RouteEditOverlay(activity, 0xff0000ff.toInt(), 4f, null, true)
        overlay.setCallback(object : RouteEditOverlay.MapViewProvider {
            override fun getMapView(): MapViewHolder = view
        })

        assertTrue(overlay.onTap(tap(100f, 100f), view))
        assertTrue(overlay.onTap(tap(300f, 300f), view))
        assertEquals(2, overlay.pointCount)
        assertEquals(GeoUtils.routeLength(overlay.routePoints), overlay.routeDistance, 0.01)
        assertTrue(overlay.routeDistance > 0)
        assertTrue(overlay.isSnapEnabled)

        // A tap on the first point selects it instead of adding one.
        val first = ScreenPoint()
        view.toScreen(overlay.routePoints[0], first)
        overlay.onTap(tap(first.x, first.y), view)
        assertEquals(2, overlay.pointCount)
        assertTrue(overlay.isSelectedOnRoute)

        assertTrue(overlay.deleteSelected(view))
        assertEquals(1, overlay.pointCount)
        assertEquals(0.0, overlay.routeDistance, 0.0)
        assertFalse(overlay.isSelectedOnRoute)
    }
}
