/*
 * Exercises RouteEditOverlay on a 512-pixel map view from TestMapViews by handing it ACTION_UP
 * events at pixel positions. Taps on empty map add points, a tap on an existing point's own screen
 * position selects it, and drags move the selected point. After each change, routeDistance is
 * compared with GeoUtils.routeLength of the current points, so the overlay's running total must
 * match a full recomputation.
 */
package com.miberen.mapapp

import android.app.Activity
import android.view.MotionEvent
import app.geo.GeoUtils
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

    /**
     * An up event at the given pixel, with both times and the meta state 0; the events are never
     * recycled.
     */
    private fun tap(x: Float, y: Float) = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0)

    @Test
    fun tapsAddSelectAndDeletePoints() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TestMapViews.offlineMapView(activity, 512, 12)
        val overlay = RouteEditOverlay(activity, 0xff0000ff.toInt(), 4f, null, true)
        // The provider hands back the same view that the taps are passed with.
        overlay.setCallback(object : RouteEditOverlay.MapViewProvider {
            override fun getMapView(): MapViewHolder = view
        })

        assertTrue(overlay.onTap(tap(100f, 100f), view))
        assertTrue(overlay.onTap(tap(300f, 300f), view))
        assertEquals(2, overlay.pointCount)
        assertEquals(GeoUtils.routeLength(overlay.routePoints), overlay.routeDistance, 0.01)
        assertTrue(overlay.routeDistance > 0)
        assertTrue(overlay.hasEditHistory)
        assertTrue(overlay.canUndo)
        // Nothing has been undone yet, so there is nothing to redo.
        assertFalse(overlay.canRedo)

        // A tap on the first point selects it instead of adding one.
        val first = ScreenPoint()
        // Projects the first point back to pixels so the tap lands exactly on it rather than
        // merely near it.
        view.toScreen(overlay.routePoints[0], first)
        overlay.onTap(tap(first.x, first.y), view)
        assertEquals(2, overlay.pointCount)
        assertTrue(overlay.isSelectedOnRoute)

        assertTrue(overlay.deleteSelected(view))
        assertEquals(1, overlay.pointCount)
        // A single point has no segment, so the length drops to exactly zero.
        assertEquals(0.0, overlay.routeDistance, 0.0)
        assertFalse(overlay.isSelectedOnRoute)
    }

    /** An editor with the two points tapped at 100/100 and 300/300 on a 512 pixel map. */
    private fun twoPointRoute(): Pair<RouteEditOverlay, MapViewHolder> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TestMapViews.offlineMapView(activity, 512, 12)
        val overlay = RouteEditOverlay(activity, 0xff0000ff.toInt(), 4f, null, true)
        overlay.setCallback(object : RouteEditOverlay.MapViewProvider {
            override fun getMapView(): MapViewHolder = view
        })
        overlay.onTap(tap(100f, 100f), view)
        overlay.onTap(tap(300f, 300f), view)
        return overlay to view
    }

    /**
     * With the first point selected, the tap at 300/100 goes in after it, giving the order
     * 100/100, 300/100, 300/300. The length must then include both new segments, not only the one
     * that was split.
     */
    @Test
    fun aPointAddedAfterTheSelectedFirstPointCountsItsNeighboursInTheLength() {
        val (overlay, view) = twoPointRoute()
        val first = ScreenPoint()
        view.toScreen(overlay.routePoints[0], first)
        overlay.onTap(tap(first.x, first.y), view)
        // The new point goes in between the selected first point and the second one.
        overlay.onTap(tap(300f, 100f), view)
        assertEquals(3, overlay.pointCount)
        assertEquals(GeoUtils.routeLength(overlay.routePoints), overlay.routeDistance, 0.01)
    }

    @Test
    fun aDraggedPointStaysWhereItIsDropped() {
        val (overlay, view) = twoPointRoute()
        val first = ScreenPoint()
        view.toScreen(overlay.routePoints[0], first)
        assertTrue(overlay.selectPointAt(first.x, first.y, view))
        // A move of 50 pixels to the right, then the release at the same spot; after the up event
        // the point must still be there, within one pixel.
        overlay.onDrag(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, first.x + 50f, first.y, 0), view)
        overlay.onDrag(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, first.x + 50f, first.y, 0), view)
        val moved = ScreenPoint()
        view.toScreen(overlay.routePoints[0], moved)
        assertEquals(first.x + 50f, moved.x, 1f)
        assertEquals(GeoUtils.routeLength(overlay.routePoints), overlay.routeDistance, 0.01)
    }
}
