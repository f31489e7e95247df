package app.export

import app.geo.TimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.Track
import sensors.TrackInfo
import sensors.TrackPoint
import sensors.Waypoint
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportImportTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun track(): Track {
        val t = Track(TrackInfo("Ridge", "hike", "up and down"))
        for (s in 0..1) {
            val seg = Track.Segment()
            for (i in 0..2) seg.add(TrackPoint(28.1 + s * 0.01 + i * 0.001, -16.5, 100f + i, time = 1_700_000_000_000L + (s * 3 + i) * 60_000L))
            t.addSegment(seg)
        }
        return t
    }

    private fun read(parser: DataParser, file: File): TrackRecorder {
        val rec = TrackRecorder()
        file.inputStream().use { parser.parseStream(ctx, rec, it, null) }
        return rec
    }

    @Test
    fun gpxRoundTripKeepsSegmentsTimesAndWaypoints() {
        val out = File(ctx.cacheDir, "t.gpx")
        val wp = Waypoint("Summit <3718>", 28.272, -16.642, 1_700_000_000_000L).also { it.altitude = 3718f }
        GpxExporter("test").export(ctx, out, listOf(track(), wp), "x")
        val rec = read(GpxImporter(true), out)
        val t = rec.getTracks().single()
        assertEquals("Ridge", t.info.name)
        assertEquals(2, t.segmentCount)
        assertEquals(6, t.info.pointCount)
        assertEquals(1_700_000_000_000L + 60_000L, t.segments[0].points!![1].time)
        assertEquals(101f, t.segments[0].points!![1].altitude)
        assertTrue(t.info.timed && t.info.hasAltitude)
        // 2 minutes in each segment
        assertEquals(240, t.info.duration)
        assertEquals("Summit <3718>", rec.getWaypoints().single().name)
    }

    @Test
    fun kmzRoundTripReadsTheGxTrack() {
        val out = File(ctx.cacheDir, "t.kmz")
        KmzExporter().export(ctx, out, listOf(track()), null)
        val t = read(KmzImporter(), out).getTracks().single()
        assertEquals("Ridge", t.info.name)
        assertEquals(6, t.pointCount)
        assertEquals(28.101, t.segments[0].points!![1].latitude, 1e-6)
        assertEquals(1_700_000_000_000L + 300_000L, t.segments[0].points!![5].time)
    }

    @Test
    fun tcxLapsBecomeSegmentsAndKmlPointsWaypoints() {
        fun tp(lat: Double, time: String) =
            "<Trackpoint><Time>$time</Time><Position><LatitudeDegrees>$lat</LatitudeDegrees><LongitudeDegrees>8.5</LongitudeDegrees></Position></Trackpoint>"
        val tcx = "<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"><Activities><Activity Sport=\"Biking\"><Id>run1</Id>" +
            "<Lap>${tp(47.0, "2024-05-01T10:00:00Z")}${tp(47.1, "2024-05-01T10:01:00Z")}</Lap><Lap>${tp(47.2, "2024-05-01T10:02:00Z")}</Lap>" +
            "</Activity></Activities></TrainingCenterDatabase>"
        val rec = TrackRecorder()
        GpxTrackParser(true).parseStream(ctx, rec, ByteArrayInputStream(tcx.toByteArray()), null)
        val t = rec.getTracks().single()
        assertEquals("run1", t.info.name)
        assertEquals(2, t.segmentCount)
        assertEquals(TimeFormatter.parse("2024-05-01T10:02:00Z").time, t.segments[1].points!![0].time)

        val kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Hut</name>" +
            "<Point><coordinates>13.4,52.5,34</coordinates></Point></Placemark></Document></kml>"
        val rec2 = TrackRecorder()
        KmlImporter().parseStream(ctx, rec2, ByteArrayInputStream(kml.toByteArray()), null)
        val hut = rec2.getWaypoints().single()
        assertEquals(52.5, hut.latitude, 0.0)
        assertEquals(13.4, hut.longitude, 0.0)
        assertEquals(34f, hut.altitude)
    }

    @Test
    fun isoTimesWithFractionsAndOffsets() {
        val t = TimeFormatter.parse("2024-05-01T12:00:00Z").time
        assertEquals("2024-05-01T12:00:00Z", TimeFormatter.format(t))
        assertEquals(t + 250, TimeFormatter.parse("2024-05-01T12:00:00.25Z").time)
        assertEquals(t, TimeFormatter.parse("2024-05-01T14:00:00+02:00").time)
        assertEquals(t, TimeFormatter.parse("2024-05-01T07:30:00-0430").time)
    }
}
