/*
 * Tests that a file picked for the wizard is handed to WizardLauncher.handleActivityResult and
 * ends up imported: a GPX track, a TCX track, and a zip of waypoints. Imports finish on another
 * thread, so each test polls the database until a row appears or 20 s pass, and only then asserts.
 * Results for another request code return false, and a cancelled pick returns true without
 * importing. Both database singletons are shared state between tests, so they are cleared after
 * each one.
 */
package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.export.GpxExporter
import android.widget.ListView
import app.routes.TrackDatabase
import app.routes.WaypointDatabase
import com.miberen.mapapp.R
import com.miberen.mapapp.util.FileBrowseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sensors.Track
import sensors.TrackInfo
import sensors.TrackPoint
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A list's "add" for tracks: the file picked comes back to the wizard and is imported. */
@RunWith(RobolectricTestRunner::class)
class WizardImportTest {

    @After
    fun close() {
        // Both singletons are dropped so the next test's getInstance starts without this test's
        // rows; the count checks such as found.size == 1 depend on that.
        WaypointDatabase.clearInstance()
        TrackDatabase.clearInstance()
    }

    /** Picks [file] in the file browser (the map's "import data") and hands its result on as the map does. */
    private fun pickInFileBrowser(act: Activity, file: File) {
        // The "start.dir" extra opens the browser on the file's own folder, so the file shows up
        // as a row in its list.
        val browser = Robolectric.buildActivity(FileBrowseActivity::class.java, Intent().putExtra("start.dir", file.parent)).setup().get()
        val list = browser.findViewById<ListView>(R.id.screens_list)
        // Finds the row whose adapter item equals the file name; first() throws if the file is not
        // listed. The null view and id 0 are enough for the click to set the browser's result.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == file.name }, 0L)
        // Passes the browser's result intent on with the wizard's request code and RESULT_OK; true
        // means the wizard took the result.
        assertTrue(WizardLauncher.handleActivityResult(act, WizardLauncher.REQUEST_CODE, Activity.RESULT_OK, shadowOf(browser).resultIntent))
    }

    /**
     * Checks done every 100 ms for at most 20 s. A timeout returns quietly, so the assertion that
     * follows is what reports the failure.
     */
    private fun poll(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(100)
    }

    @Test
    fun aPickedGpxFileIsImportedAsATrack() {
        // A bare Activity is enough as the context for export and import.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val gpx = File(act.cacheDir, "ridge.gpx")
        val track = Track(TrackInfo("Ridge", "hike", null)).apply {
            // Three points 0.001° of latitude and one minute apart, so the imported track must
            // report pointCount 3.
            addSegment(Track.Segment().apply { for (i in 0..2) add(TrackPoint(28.1 + i * 0.001, -16.5, 100f, time = 1_700_000_000_000L + i * 60_000L)) })
        }
        GpxExporter("test").export(act, gpx, listOf(track), "x")
        // The picked file travels as the intent's data Uri, the same way the file browser returns
        // it.
        val picked = Intent().setData(Uri.fromFile(gpx))

        // another request's result is not the wizard's
        assertFalse(WizardLauncher.handleActivityResult(act, 1, Activity.RESULT_OK, picked))
        // a cancelled pick is consumed without an import
        assertTrue(WizardLauncher.handleActivityResult(act, WizardLauncher.REQUEST_CODE, Activity.RESULT_CANCELED, picked))
        // This is the only call here that starts an import, so exactly one track is expected
        // below; a second track would mean the cancelled pick had imported too.
        assertTrue(WizardLauncher.handleActivityResult(act, WizardLauncher.REQUEST_CODE, Activity.RESULT_OK, picked))

        val db = TrackDatabase.getInstance(act)
        // The same wait as poll(), written out: it queries again every 100 ms until a track
        // appears or 20 s pass.
        var found = db.queryTrackInfos(null, null, null)
        val until = System.currentTimeMillis() + 20_000
        while (found.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(100)
            found = db.queryTrackInfos(null, null, null)
        }
        assertEquals(1, found.size)
        assertEquals(3, found[0].pointCount)
        // a single track keeps the name it was saved with
        assertEquals("Ridge", found[0].name)
    }

    @Test
    fun aTcxFileAndAWaypointZipPickedInTheFileBrowserAreImported() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The files go in a subfolder of filesDir, so the browser opens on a folder that holds
        // only these two imports.
        val dir = File(act.filesDir, "imports").apply { mkdirs() }
        // For i = 0..2 this yields times 10:00, 10:01 and 10:02 and latitudes 28.10, 28.11 and
        // 28.12; the "0$i" pattern works only for one-digit i.
        val points = (0..2).joinToString("") { i ->
            "<Trackpoint><Time>2024-05-01T10:0$i:00Z</Time><Position><LatitudeDegrees>28.1$i</LatitudeDegrees>" +
                "<LongitudeDegrees>-16.5</LongitudeDegrees></Position><AltitudeMeters>100</AltitudeMeters></Trackpoint>"
        }
        val tcx = File(dir, "ride.tcx").apply {
            writeText("""<?xml version="1.0"?><TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2">""" +
                """<Activities><Activity Sport="Biking"><Id>2024-05-01T10:00:00Z</Id><Lap StartTime="2024-05-01T10:00:00Z"><Track>$points""" +
                "</Track></Lap></Activity></Activities></TrainingCenterDatabase>")
        }
        pickInFileBrowser(act, tcx)
        val tracks = TrackDatabase.getInstance(act)
        poll { tracks.queryTrackInfos(null, null, null).isNotEmpty() }
        // single() also fails if more than one track was stored, so a duplicate import would be
        // caught here.
        assertEquals(3, tracks.queryTrackInfos(null, null, null).single().pointCount)

        val zip = File(dir, "summits.atlwpz")
        // use() closes the stream, which finishes the zip before the browser lists it.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("wp.atlwp"))
            it.write("""[{"name":"Teide","lat":28.272,"lon":-16.6425,"timestamp":1000}]""".toByteArray())
        }
        pickInFileBrowser(act, zip)
        val wps = WaypointDatabase.getInstance(act)
        // The same "itemType=0" selection is used for the wait and for the check, so both look at
        // the same rows.
        poll { wps.queryWaypoints("itemType=0", null).isNotEmpty() }
        assertEquals(listOf("Teide"), wps.queryWaypoints("itemType=0", null).map { it.name })
    }
}
