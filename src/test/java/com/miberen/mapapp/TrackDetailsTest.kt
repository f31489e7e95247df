/*
 * Imports a three-point GPX track into TrackDatabase and opens it through TrackListActivity into
 * TrackDetailsFragmentActivity. The test then checks the shown name, point count and distance, and
 * what each options menu item starts or shows. Last, it deletes the track and checks that the list
 * is empty. Before each test the ActivityRegistry is set to a TestVariant with one built-in layer,
 * and afterwards CacheDownloader and the registry are cleared. The second test checks that
 * WalkPlayback interpolates between timed points and clamps at the track's end.
 */
package com.miberen.mapapp

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import app.dialog2.ExportDialogFragment
import app.geo.PathPoint
import app.geo.WalkPlayback
import app.routes.CacheDownloader
import app.routes.TrackDatabase
import com.miberen.mapapp.lists.TrackListActivity
import org.junit.Assert.assertEquals
import org.junit.After
import sensors.TrackInfo
import sensors.TrackPoint
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackDetailsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun variant() = ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant(arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java))))

    @After
    fun close() {
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    @Test
    fun trackListShowsAStoredTrackAndOpensItsDetails() {
        // Three points, each 0.001° further north than the last and one minute later, with
        // elevations 400, 410 and 405.
        val gpx = File(ctx.filesDir, "walk.gpx")
        gpx.writeText("""<?xml version="1.0"?><gpx version="1.1" creator="t"><trk><name>Morning walk</name><trkseg>
            <trkpt lat="47.0" lon="8.0"><ele>400</ele><time>2024-05-01T08:00:00Z</time></trkpt>
            <trkpt lat="47.001" lon="8.0"><ele>410</ele><time>2024-05-01T08:01:00Z</time></trkpt>
            <trkpt lat="47.002" lon="8.0"><ele>405</ele><time>2024-05-01T08:02:00Z</time></trkpt>
            </trkseg></trk></gpx>""")
        TrackDatabase.getOrCreate(ctx).importTrack(ctx, ExportUtils.ExportFormat.GPX, Uri.fromFile(gpx), "Morning walk", null, null)

        val listScreen = Robolectric.buildActivity(TrackListActivity::class.java).setup()
        val list = listScreen.get()
        shadowOf(Looper.getMainLooper()).idle()
        val lv = list.findViewById<ListView>(R.id.screens_list)
        // Only the item's prefix is checked, since its string begins with the track name.
        assertTrue(lv.adapter.getItem(0).toString().startsWith("Morning walk"))

        lv.performItemClick(null, 0, 0)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(TrackDetailsFragmentActivity::class.java.name, next.component!!.className)

        // The intent the list started is used as the details screen's launch intent, so it carries
        // the chosen track.
        val details = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java, next).setup().get()
        val name = details.findViewById<TextView>(R.id.tvName)
        val points = details.findViewById<TextView>(R.id.tvPoints)
        // Polls for up to about 2 s (100 × 20 ms) until the points field is filled.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (points.text.isNotEmpty()) break
            Thread.sleep(20)
        }
        assertEquals("Morning walk", name.text.toString())
        assertEquals("3", points.text.toString())
        // About 222 m north in two minutes.
        assertTrue(details.findViewById<TextView>(R.id.tvDistance).text.toString().startsWith("22"))

        // Its menu: "Show map" opens the map on the track, "Export" the export dialog that saves a file, "Share" the one that shares.
        optionsMenu(details).press("Show map")
        assertEquals("com.miberen.view.tracks", shadowOf(details).nextStartedActivity.getStringExtra("com.miberen.view.what"))
        optionsMenu(details).press("Export")
        shadowOf(Looper.getMainLooper()).idle()
        // Export shows its dialog in the activity's fragment manager with "export_only" set.
        assertTrue(details.supportFragmentManager.fragments.any { it is ExportDialogFragment && it.requireArguments().getBoolean("export_only") })
        optionsMenu(details).press("Share")
        shadowOf(Looper.getMainLooper()).idle()
        // Share's dialog sits in a child fragment manager, so the fragments of every child manager
        // are searched.
        val shown = details.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        assertTrue(shown.any { it is ExportDialogFragment && !it.requireArguments().getBoolean("export_only") })
        // "Edit" opens the track's editor, "Preview" the map preview of the track.
        optionsMenu(details).press("Edit")
        assertEquals(EditTrackActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
        optionsMenu(details).press("Preview")
        assertEquals(MapPreviewActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
        // With Google Earth installed, its item hands Earth the exported KML as a content: Uri it may read.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.earth" })
        optionsMenu(details).press(ctx.getString(R.string.menu_google_earth))
        var earth: Intent? = null
        // The KML is exported before the intent starts, so the test waits and captures the first
        // started intent.
        waitFor { shadowOf(details).nextStartedActivity?.also { earth = it } != null }
        assertEquals("content", earth!!.data!!.scheme)
        // The grant flag must be set so the receiving app can read the content: Uri.
        assertTrue(earth.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // "Delete", confirmed: the track leaves the store and the list, the details close.
        optionsMenu(details).press("Delete")
        shadowOf(Looper.getMainLooper()).idle()
        // ShadowAlertDialog hands back the latest dialog shown, and its positive button confirms
        // the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(details.isFinishing)
        // The list is checked again only after a pause and resume of its screen.
        listScreen.pause().resume()
        assertEquals(0, lv.adapter.count)
    }

    @Test
    fun walkPlaybackInterpolatesBetweenTimedPointsAndStopsAtTheEnds() {
        // Three points spaced 0.001° north and 60,000 ms apart, all with a speed of 0.
        val points = (0..2).map { TrackPoint(47.0 + it * 0.001, 8.0, 400f, 0f, Float.NaN, 0f, 1_000_000L + it * 60_000L) }
        val walk = WalkPlayback(points, ctx, TrackInfo(null, null, null))
        // The duration is the time from the first point to the last: 2 × 60,000 ms.
        assertEquals(120_000L, walk.duration)
        val out = PathPoint()
        walk.getPointAtTime(walk.startTime + 90_000L, out)
        // 90 s is 1.5 legs, so the latitude is 47.0 + 1.5 × 0.001 = 47.0015.
        assertEquals(47.0015, out.point.latitude, 1e-9)
        // 1.5 legs of about 111.2 m; no recorded speed, so the speed of the legs (m/s).
        assertEquals(166.8, out.distance, 0.5)
        // 111.2 m per 60 s leg gives about 1.853 m/s.
        assertEquals(1.853, out.speed, 0.01)
        walk.getPointAtTime(walk.endTime + 10_000L, out)
        // A time past the end clamps to the last point.
        assertEquals(47.002, out.point.latitude, 1e-9)
    }
}
