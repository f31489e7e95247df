/*
 * Tests the overlay manager against an offline map view: overlays are made on request by id, saved
 * and restored with their enabled state through a Bundle, and removed by id. A recording state
 * paired with a preference picks the kind of live track. A cached-area overlay draws its label
 * only inside its zoom range.
 */
package com.miberen.mapapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import androidx.preference.PreferenceManager
import app.waypoints.CircleOverlay
import layers.ScaleBarOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import overlays.GeoPointOverlay
import overlays.ZoomRange
import sensors.BoundingBox

/** The map's overlays by id: created once, kept over a restart of the screen (but the picked spot), removed by id. */
@RunWith(RobolectricTestRunner::class)
class OverlayManagerTest {

    private fun mapView(activity: Activity) = TestMapViews.offlineMapView(activity, 256, 10)

    @Test
    fun overlaysSurviveARestartAndGoById() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = mapView(activity)
        val manager = OverlayManager(activity, view)
        // getOverlay creates an overlay the first time its id is asked for and returns the same
        // object afterwards, as the assertSame checks; the restore below shows id 25 is the scale
        // bar.
        val scaleBar = manager.getOverlay(25)!!
        assertSame(scaleBar, manager.getOverlay(25))
        assertTrue(manager.getOverlay(1) is CircleOverlay)
        manager.setOverlayEnabled(scaleBar, false)

        val state = Bundle()
        manager.saveState(state)
        // The saved list holds only id 25, though id 1 was also created above; only one overlay
        // comes back on the new view.
        assertEquals(arrayListOf(25), state.getIntegerArrayList("overlays"))

        val view2 = mapView(activity)
        val manager2 = OverlayManager(activity, view2)
        manager2.restoreState(activity, state)
        // A restored overlay may sit in either of the view's two lists, so both are joined before
        // counting.
        val restored = view2.getMapOverlays() + view2.getViewOverlays()
        assertEquals(1, restored.size)
        assertTrue(restored[0] is ScaleBarOverlay)
        // The disabled state set before saving comes back with the overlay.
        assertFalse(restored[0].isEnabled)

        manager2.removeOverlay(25)
        assertTrue((view2.getMapOverlays() + view2.getViewOverlays()).isEmpty())
        manager.release()
        manager2.release()
    }

    @Test
    fun aRecordingWithTheColoredLiveTrackKeepsThatTrack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_live_track_style_type_bc", true).commit()
        val manager = OverlayManager(activity, mapView(activity))
        // A recording-state update with no location makes overlay 5 exist, and with the committed
        // preference it is of the LiveTrackOverlay1 kind.
        manager.onTrackingUpdate(null, TrackingService.STATE_RECORDING, 0)
        assertTrue(manager.getOverlay(5) is LiveTrackOverlay1)
    }

    /** Records the texts drawn. */
    private class Texts : Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)) {
        val drawn = mutableListOf<String>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            drawn += text
        }
    }

    @Test
    fun cachedMapAreaShowsWithItsLabelOnlyAtItsZoomLevels() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = mapView(activity)
        val area = OverlayManager(activity, view).getOverlay(14) as GeoPointOverlay
        area.setZoomRange(ZoomRange(5, 12))
        area.setBBox(BoundingBox(0.1, 0.1, -0.1, -0.1))
        area.setLabel("Alps\nZoom levels: 5  - 12")

        // At the map view's starting zoom, inside 5 to 12, the two-line label is drawn as two
        // separate texts; at zoom 13, outside the range, nothing at all is drawn.
        val atTen = Texts().also { view.draw(it) }
        assertEquals(listOf("Alps", "Zoom levels: 5  - 12"), atTen.drawn)
        view.setZoomLevel(13)
        assertTrue(Texts().also { view.draw(it) }.drawn.isEmpty())
    }
}
