/*
 * Robolectric tests of TrackDatabase. In the first test, points are recorded into the live track
 * and split by a segment mark, then saved as a stored track. That track is read, renamed, queried,
 * given draw data and deleted while a listener logs change events. The second test imports a TCX
 * file with two activities. The singleton is made when the test class is built and cleared after
 * each test.
 */
package app.routes

import android.location.Location
import android.net.Uri
import com.miberen.mapapp.ExportUtils
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackChangeListener.ChangeType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.BoundingBox
import sensors.TrackInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackDatabaseTest {
    private val db = TrackDatabase.getOrCreate(RuntimeEnvironment.getApplication())

    @After
    fun close() = TrackDatabase.clearInstance()

    /**
     * Records one fix at the given place and time; the two float arguments are the same for every
     * point.
     */
    private fun record(lat: Double, lon: Double, time: Long) =
        db.recordPoint(Location("gps").also { it.latitude = lat; it.longitude = lon; it.time = time }, 1.5f, 90f, null)

    @Test
    fun recordedTrackSavedReadUpdatedQueriedAndDeleted() {
        val events = ArrayList<String>()
        db.addListener(object : TrackChangeListener {
            override fun onTracksChanged(type: ChangeType, ids: LongArray) { events.add("u${ids.toList()}") }
            override fun onTracksRemoved(type: ChangeType, ids: LongArray) { events.add("d${ids.toList()}") }
        })
        val now = System.currentTimeMillis()
        record(28.0, -16.0, now)
        record(28.001, -16.0, now + 60_000)
        // Closes the first segment, so the next two points start the second one.
        db.markTrackSegmentEnd()
        record(28.1, -16.1, now + 120_000)
        record(28.101, -16.1, now + 180_000)
        // The recording shows one closed segment and the open trailing one.
        assertEquals(listOf(2, 2), db.getRecordedTrack()!!.segments.map { it.points!!.size })

        val id = db.saveRecordedTrack(TrackInfo("Teno walk", "hiking", "west"))
        // Saving moves the recorded points into the new track and leaves the recording empty.
        assertFalse(db.hasRecordedPoints())
        val saved = db.getTrack(id)!!
        assertEquals(listOf(28.0, 28.001), saved.segments[0].points!!.map { it.latitude })
        assertEquals(listOf(28.1, 28.101), saved.segments[1].points!!.map { it.latitude })
        val info = saved.info!!
        assertEquals("Teno walk", info.name)
        assertEquals(4, info.pointCount)
        assertEquals(2, info.segmentCount)
        // The points lie at 0, 60, 120 and 180 s. Each segment spans 60 s, so the duration is 120,
        // not 180: the 60 s gap between segments does not count.
        assertEquals(120, info.duration)
        assertTrue(info.isRecorded())
        // Two legs of about 111 m; the gap between the segments does not count.
        assertEquals(222.0, info.distance, 2.0)

        info.name = "Teno"
        db.updateTrack(info)
        val other = db.createTrackFolder(RuntimeEnvironment.getApplication(), "Walks")
        assertEquals("Teno", db.getTrackInfo(id)!!.name)
        // The folder comes before the track even though it was asked for after it, and the unknown
        // id 999 is skipped.
        assertEquals(listOf(other, id), db.getTrackInfos(longArrayOf(id, other, 999))!!.map { it.id })
        // Only the folder from createTrackFolder is listed here; the saved track is not.
        assertEquals(listOf(other), db.getFolders().map { it.id })

        assertTrue(db.createFastDrawData(id))
        val box = db.getTrackWithSegments(id)!!.boundingBox!!
        // The box spans 28.0–28.101 north and -16.1 to -16.0 east. The first query box meets it;
        // the second lies north of 28.5 and does not.
        assertTrue(box.intersects(BoundingBox(28.05, -15.9, 27.9, -16.05)))
        assertFalse(box.intersects(BoundingBox(29.0, -15.0, 28.5, -15.5)))
        // Asking for segment 1 returns only the segment numbered 1.
        assertEquals(listOf(1), db.getTrackWithSegments(id, 1)!!.segments.map { it.segment })

        assertTrue(db.deleteTrack(id))
        assertNull(db.getTrackInfo(id))
        assertNull(db.getTrackPoints(id))
        assertNull(db.getTrackWithSegments(id))
        assertEquals(1L, db.countTracks())
        // Exactly one change event (the update) and one removal (the delete) reach these two
        // callbacks; recording, saving and the folder add none.
        assertEquals(listOf("u[$id]", "d[$id]"), events)
    }

    @Test
    fun tcxActivityAfterOneWithAPointWithoutTimeOrAltitudeKeepsItsTimesAndAltitudes() {
        // Builds one TCX Trackpoint; a null time or altitude leaves that element out.
        fun tp(lat: Double, time: String?, alt: Int?) = "<Trackpoint>" + (time?.let { "<Time>$it</Time>" } ?: "") +
            "<Position><LatitudeDegrees>$lat</LatitudeDegrees><LongitudeDegrees>-16.5</LongitudeDegrees></Position>" +
            (alt?.let { "<AltitudeMeters>$it</AltitudeMeters>" } ?: "") + "</Trackpoint>"
        val tcx = File(RuntimeEnvironment.getApplication().filesDir, "rides.tcx")
        tcx.writeText("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"><Activities>" +
            "<Activity Sport=\"Biking\"><Id>ride1</Id><Lap>${tp(28.1, "2024-05-01T10:00:00Z", 100)}${tp(28.11, null, null)}</Lap></Activity>" +
            "<Activity Sport=\"Biking\"><Id>ride2</Id><Lap>${tp(28.2, "2024-05-02T10:00:00Z", 300)}${tp(28.21, "2024-05-02T10:01:00Z", 310)}</Lap></Activity>" +
            "</Activities></TrainingCenterDatabase>")
        // Imports into a folder named "Rides"; the call must return a non-null list with one id
        // per activity.
        val ids = db.importTrack(RuntimeEnvironment.getApplication(), ExportUtils.ExportFormat.TCX, Uri.fromFile(tcx), "Rides", null, null)!!
        assertEquals(2, ids.size)
        // The second ride has a time and an altitude at every point; the first ride's gap is not its own.
        val ride2 = db.getTrack(ids[1])!!.segments.flatMap { it.points!! }
        assertEquals(listOf(300f, 310f), ride2.map { it.altitude })
        // The second ride's two times are 60 000 ms, one minute, apart.
        assertEquals(60_000L, ride2[1].time - ride2[0].time)
    }
}
