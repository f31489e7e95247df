/*
 * Turns GPX parse events into calls on a TrackSink: a segment start, one call per track or route
 * point, one waypoint per wpt, and a closing summary per track or route. The handler keeps only
 * the current element's text and the values of the point and track being read, clearing them as
 * each new one opens. For each track it also notes whether every point had a time, an elevation
 * and a speed, and reports those flags when the track ends.
 */
package app.export

import app.geo.Logger
import app.geo.TimeFormatter
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import sensors.Waypoint
import java.text.ParseException
import java.util.Date

/**
 * Reads GPX 1.0/1.1: each trk (and each rte) becomes a track whose trksegs are its segments,
 * each wpt a waypoint. [includeTimes] keeps the points' times.
 */
class GpxImporter(private val includeTimes: Boolean = true) : SaxDataParser() {

    override fun createHandler(dCol: TrackSink, options: ImportOptions?): DefaultHandler = Handler(dCol)

    /**
     * Declared inner so it can read includeTimes of the enclosing importer.
     */
    private inner class Handler(private val sink: TrackSink) : DefaultHandler() {
        private val text = StringBuilder()
        private var inTrack = false
        private var inPoint = false
        private var inWaypoint = false
        private var lat = 0.0
        private var lon = 0.0
        private var ele: Double? = null
        private var time: Date? = null
        private var speed: Double? = null
        private var pointName: String? = null
        private var pointDesc: String? = null
        private var trackName: String? = null
        private var trackDesc: String? = null
        private var trackType: String? = null
        private var timed = true
        private var hasAltitude = true
        private var hasSpeed = true
        private var pointCount = 0

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            // Text is cleared at every start and end tag, so at an end tag it holds only that leaf
            // element's own characters.
            text.setLength(0)
            when (name(localName, qName)) {
                "trk", "rte" -> {
                    inTrack = true
                    trackName = null; trackDesc = null; trackType = null
                    // The all-points flags start true and drop to false at the first point missing
                    // the value.
                    timed = true; hasAltitude = true; hasSpeed = true; pointCount = 0
                    sink.onSegment(null)
                }
                "trkseg" -> if (pointCount > 0) sink.onSegment(null)
                "trkpt", "rtept", "wpt" -> {
                    inPoint = true
                    inWaypoint = name(localName, qName) == "wpt"
                    // A missing or unreadable coordinate reads as 0.0.
                    lat = attributes.getValue("lat")?.toDoubleOrNull() ?: 0.0
                    lon = attributes.getValue("lon")?.toDoubleOrNull() ?: 0.0
                    ele = null; time = null; speed = null; pointName = null; pointDesc = null
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text.toString().trim()
            when (name(localName, qName)) {
                "ele" -> if (inPoint) ele = value.toDoubleOrNull()
                "time" -> if (inPoint && includeTimes) time = try {
                    TimeFormatter.parse(value)
                } catch (e: ParseException) {
                    Logger.logException(e)
                    null
                }
                "speed" -> if (inPoint) speed = value.toDoubleOrNull()
                "name" -> if (inPoint) pointName = value else if (inTrack) trackName = value
                "desc" -> if (inPoint) pointDesc = value else if (inTrack) trackDesc = value
                "type" -> if (!inPoint && inTrack) trackType = value
                "trkpt", "rtept" -> {
                    inPoint = false
                    if (time == null) timed = false
                    if (ele == null) hasAltitude = false
                    if (speed == null) hasSpeed = false
                    sink.onTrackpoint(lat, lon, ele != null, ele ?: 0.0, time, speed != null, speed ?: 0.0, false, 0.0)
                    pointCount++
                }
                "wpt" -> {
                    inPoint = false
                    inWaypoint = false
                    // A missing name becomes empty, and a missing time becomes 0 milliseconds.
                    val wp = Waypoint(pointName ?: "", lat, lon, time?.time ?: 0L)
                    wp.description = pointDesc
                    ele?.let { wp.altitude = it.toFloat() }
                    sink.onWaypoint(wp)
                }
                "trk", "rte" -> {
                    inTrack = false
                    // A track without points reports no time, altitude or speed.
                    sink.onActivity(trackName, trackDesc, trackType, timed && pointCount > 0 && includeTimes,
                        hasAltitude && pointCount > 0, hasSpeed && pointCount > 0, false)
                }
            }
            text.setLength(0)
        }

        // Without namespace processing localName is empty, so the qualified name is used without
        // its prefix, e.g. "gpx:trkpt" becomes "trkpt".
        private fun name(localName: String, qName: String) = localName.ifEmpty { qName.substringAfter(':') }
    }
}
