package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.export.GpxExporter
import app.routes.TrackDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sensors.Track
import sensors.TrackInfo
import sensors.TrackPoint
import java.io.File

/** A list's "add" for tracks: the file picked comes back to the wizard and is imported. */
@RunWith(RobolectricTestRunner::class)
class WizardImportTest {

    @Test
    fun aPickedGpxFileIsImportedAsATrack() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val gpx = File(act.cacheDir, "ridge.gpx")
        val track = Track(TrackInfo("Ridge", "hike", null)).apply {
            addSegment(Track.Segment().apply { for (i in 0..2) add(TrackPoint(28.1 + i * 0.001, -16.5, 100f, time = 1_700_000_000_000L + i * 60_000L)) })
        }
        GpxExporter("test").export(act, gpx, listOf(track), "x")
        val picked = Intent().setData(Uri.fromFile(gpx))

        // another request's result is not the wizard's
        assertFalse(WizardLauncher.handleActivityResult(act, 1, Activity.RESULT_OK, picked))
        // a cancelled pick is consumed without an import
        assertTrue(WizardLauncher.handleActivityResult(act, WizardLauncher.REQUEST_CODE, Activity.RESULT_CANCELED, picked))
        assertTrue(WizardLauncher.handleActivityResult(act, WizardLauncher.REQUEST_CODE, Activity.RESULT_OK, picked))

        val db = TrackDatabase.getInstance(act)
        var found = db.queryTrackInfos(null, null, null)
        val until = System.currentTimeMillis() + 20_000
        while (found.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(100)
            found = db.queryTrackInfos(null, null, null)
        }
        assertEquals(1, found.size)
        assertEquals(3, found[0].pointCount)
    }
}
