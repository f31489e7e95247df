/*
 * Tests TrackOverlay by drawing the map view onto a canvas that records, for each path, its colour
 * and stroke width without painting anything. Track 1 is on screen and has two segments. Track 2
 * lies far outside the view, so only two blue lines are recorded, one per segment. Selection
 * raises track 1's width from the 4 given to the constructor to 6. After removing id 1, only id 2
 * remains, and the removed id reports the overlay's own colour, red.
 */
package layers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.TestMapViews
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sensors.Track
import sensors.TrackInfo
import sensors.TrackPoint

/** Showing tracks on the map: each in its colour, the selected one wider, removed by id. */
@RunWith(RobolectricTestRunner::class)
class TrackOverlayTest {

    /** Records the colour and width of each line drawn. */
    private class Lines(bm: Bitmap) : Canvas(bm) {
        /**
         * One entry per drawPath call; super is not called, so nothing reaches the bitmap.
         */
        val drawn = mutableListOf<Pair<Int, Float>>()
        override fun drawPath(path: Path, paint: Paint) {
            drawn += paint.color to paint.strokeWidth
        }
    }

    /**
     * Builds a track with the given id and one segment per list; the other TrackInfo fields are
     * left zero or null.
     */
    private fun track(id: Long, vararg segments: List<Pair<Double, Double>>) = Track(TrackInfo(id, "t$id", null, null, 0.0, 0, 0, 0, 0L)).apply {
        for (s in segments) addSegment(Track.Segment().apply { s.forEach { (lat, lon) -> add(TrackPoint(lat, lon)) } })
    }

    @Test
    fun drawsShownTracksInTheirColoursAndForgetsRemovedOnes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TestMapViews.offlineMapView(activity, 512, 10)
        val overlay = TrackOverlay(activity, MapIconProvider.IconEntry.TrackStart, MapIconProvider.IconEntry.TrackEnd, Color.RED, 4f)
        view.addOverlay(overlay)
        // two segments on screen, and a track far off screen
        overlay.addTrack(track(1, listOf(0.0 to 0.0, 0.01 to 0.01), listOf(0.02 to 0.02, 0.03 to 0.01, 0.04 to 0.0)), Color.BLUE)
        overlay.addTrack(track(2, listOf(50.0 to 50.0, 50.1 to 50.1)), Color.GREEN)
        // Only track 1 is selected, so only its lines are drawn wider.
        overlay.setSelectedIds(longArrayOf(1))

        val canvas = Lines(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        assertEquals(listOf(Color.BLUE to 6f, Color.BLUE to 6f), canvas.drawn)
        assertEquals(3, overlay.segmentCount())
        // 2 + 3 points in track 1 plus 2 in track 2 make 7; the segment count is 2 + 1 = 3.
        assertEquals(7, overlay.pointCount())

        overlay.removePoints(longArrayOf(1))
        assertArrayEquals(longArrayOf(2), overlay.trackIds())
        // Once removed, track 1 reports the default colour given to the constructor rather than
        // blue.
        assertEquals(Color.RED, overlay.getTrackColor(1))
        assertEquals(Color.GREEN, overlay.getTrackColor(2))
    }
}
