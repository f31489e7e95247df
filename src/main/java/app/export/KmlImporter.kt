/*
 * Turns KML parse events into TrackSink calls, one Placemark at a time. Each coordinates list
 * outside a Point, and each gx:Track with points, opens a segment and feeds its points at once,
 * while a Point's first coordinate is held until the Placemark closes. At that close the placemark
 * becomes a track summary if it produced any line, otherwise a waypoint if it had a point.
 * gx:Track times and coordinates are gathered in two lists and paired by position.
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
 * Reads KML: a Placemark with a Point becomes a waypoint; one with LineStrings, LinearRings or
 * gx:Tracks becomes a track, each line one segment (gx:Track points keep their "when" times).
 */
class KmlImporter : SaxDataParser() {

    override fun createHandler(dCol: TrackSink, options: ImportOptions?): DefaultHandler = Handler(dCol)

    private class Handler(private val sink: TrackSink) : DefaultHandler() {
        private val text = StringBuilder()
        private var depthPlacemark = 0
        private var name: String? = null
        private var desc: String? = null
        private var point: DoubleArray? = null
        private var lines = 0
        private var timed = true
        private var hasAltitude = true
        private var whens = ArrayList<Date?>()
        private var gxCoords = ArrayList<DoubleArray>()
        private var inGxTrack = false
        private var inPoint = false

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            text.setLength(0)
            when (local(localName, qName)) {
                "Placemark" -> {
                    // All per-placemark state resets here; outside a Placemark nothing is read,
                    // since endElement checks the depth first.
                    depthPlacemark++
                    name = null; desc = null; point = null; lines = 0; timed = true; hasAltitude = true
                }
                "Point" -> inPoint = true
                "Track" -> {
                    inGxTrack = true
                    whens = ArrayList(); gxCoords = ArrayList()
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text.toString().trim()
            if (depthPlacemark > 0) when (local(localName, qName)) {
                "name" -> if (name == null) name = value
                "description" -> if (desc == null) desc = value
                "coordinates" -> {
                    // Tuples are split by whitespace and their numbers by commas, e.g.
                    // "8.5,47.3,400 8.6,47.4" gives two points; malformed tuples are skipped.
                    val coords = value.split(Regex("\\s+")).filter { it.isNotEmpty() }.mapNotNull { parseTuple(it.split(',')) }
                    if (inPoint) {
                        point = coords.firstOrNull()
                    } else if (coords.isNotEmpty()) {
                        sink.onSegment(null)
                        // Plain coordinate lines carry no times, so the placemark is reported
                        // untimed.
                        timed = false
                        for (c in coords) addPoint(c, null)
                        lines++
                    }
                }
                "Point" -> inPoint = false
                "when" -> if (inGxTrack) whens.add(try {
                    TimeFormatter.parse(value)
                } catch (e: ParseException) {
                    Logger.logException(e)
                    null
                })
                "coord" -> if (inGxTrack) parseTuple(value.split(Regex("\\s+")))?.let { gxCoords.add(it) }
                "Track" -> {
                    inGxTrack = false
                    if (gxCoords.isNotEmpty()) {
                        sink.onSegment(null)
                        gxCoords.forEachIndexed { i, c ->
                            val t = whens.getOrNull(i)
                            if (t == null) timed = false
                            addPoint(c, t)
                        }
                        lines++
                    }
                }
                "Placemark" -> {
                    depthPlacemark--
                    val p = point
                    // A placemark with lines ignores any Point it also holds.
                    if (lines > 0) {
                        sink.onActivity(name, desc, null, timed, hasAltitude, false, false)
                    } else if (p != null) {
                        // Tuples are in lon, lat order, so index 1 is the latitude; these
                        // waypoints get time 0.
                        val wp = Waypoint(name ?: "", p[1], p[0], 0L)
                        wp.description = desc
                        if (p.size > 2) wp.altitude = p[2].toFloat()
                        sink.onWaypoint(wp)
                    }
                }
            }
            text.setLength(0)
        }

        private fun addPoint(c: DoubleArray, time: Date?) {
            // One point without altitude marks the whole placemark as lacking it.
            if (c.size < 3) hasAltitude = false
            sink.onTrackpoint(c[1], c[0], c.size > 2, if (c.size > 2) c[2] else 0.0, time, false, 0.0, false, 0.0)
        }

        /** lon, lat[, alt] */
        private fun parseTuple(parts: List<String>): DoubleArray? {
            val nums = parts.mapNotNull { it.trim().toDoubleOrNull() }
            // Every part must be numeric and there must be at least two, e.g. "8.5,abc" gives null
            // and "1,2,3,4" keeps 1, 2 and 3.
            return if (nums.size >= 2 && nums.size == parts.size) nums.take(3).toDoubleArray() else null
        }

        private fun local(localName: String, qName: String) = localName.ifEmpty { qName.substringAfter(':') }
    }
}
