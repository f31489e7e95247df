/*
 * Streams one GPX document into the given file, picking waypoints, routes and tracks out of a
 * mixed item list by type and skipping anything else. Every point is written by openPoint and
 * writePointData, whatever element holds it, so waypoints, route points and track points share
 * coordinate, elevation and time formatting. The file is returned as passed in.
 */
package app.export

import android.content.Context
import app.geo.CoordinateFormats.CoordinateFormat
import app.geo.KmlTags
import app.geo.TimeFormatter
import sensors.GeoPoint3
import sensors.RouteResponse
import sensors.Track
import sensors.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.Writer

/**
 * Writes GPX 1.1 with [creator] as its creator: waypoints as wpt, tracks as trk with one trkseg
 * per segment, routes as rte.
 */
class GpxExporter(private val creator: String) : KmlWriterBase() {

    override fun export(ctx: Context, outFile: File, items: List<*>, name: String?): File {
        // use closes, and so flushes, the writer when the block ends, also if a write throws.
        BufferedWriter(FileWriter(outFile)).use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            w.write("<gpx version=\"1.1\" creator=\"${KmlTags.escape(creator)}\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            // A null or blank name writes no metadata element at all.
            if (!name.isNullOrBlank()) {
                w.write(KmlTags.openTag("metadata"))
                w.write(KmlTags.element("name", KmlTags.escape(name)))
                w.write(KmlTags.closeTag("metadata"))
            }
            // GPX wants the waypoints first, then routes, then tracks.
            items.filterIsInstance<Waypoint>().forEach { wp ->
                openPoint(w, "wpt", wp.latitude, wp.longitude)
                writePointData(w, wp.altitude, wp.time)
                w.write(KmlTags.element("name", KmlTags.escape(wp.name)))
                if (!wp.description.isNullOrEmpty()) w.write(KmlTags.element("desc", KmlTags.escape(wp.description)))
                w.write(KmlTags.closeTag("wpt"))
            }
            items.filterIsInstance<RouteResponse>().forEach { r ->
                w.write(KmlTags.openTag("rte"))
                w.write(KmlTags.element("name", KmlTags.escape(r.routeInfo.name)))
                if (!r.routeInfo.desc.isNullOrEmpty()) w.write(KmlTags.element("desc", KmlTags.escape(r.routeInfo.desc)))
                r.points.forEach { p -> writeGeoPoint(w, "rtept", p) }
                w.write(KmlTags.closeTag("rte"))
            }
            items.filterIsInstance<Track>().forEach { t ->
                w.write(KmlTags.openTag("trk"))
                w.write(KmlTags.element("name", KmlTags.escape(t.info.name)))
                if (!t.info.description.isNullOrEmpty()) w.write(KmlTags.element("desc", KmlTags.escape(t.info.description)))
                // The activity goes out as the track's type, only when it is not empty.
                if (t.info.activity.isNotEmpty()) w.write(KmlTags.element("type", KmlTags.escape(t.info.activity)))
                for (s in t.segments) {
                    w.write(KmlTags.openTag("trkseg"))
                    // A segment without points still gets an empty trkseg, keeping the track's
                    // segment count.
                    s.points?.forEach { p -> writeGeoPoint(w, "trkpt", p) }
                    w.write(KmlTags.closeTag("trkseg"))
                }
                w.write(KmlTags.closeTag("trk"))
            }
            w.write(KmlTags.closeTag("gpx"))
        }
        return outFile
    }

    private fun writeGeoPoint(w: Writer, tag: String, p: GeoPoint3) {
        openPoint(w, tag, p.latitude, p.longitude)
        writePointData(w, p.altitude, p.time)
        w.write(KmlTags.closeTag(tag))
    }

    private fun openPoint(w: Writer, tag: String, lat: Double, lon: Double) {
        // Latitude and longitude go into attributes, both through the same coordinate formatter.
        w.write("<$tag lat=\"${CoordinateFormat.formatCoordinate(lat)}\" lon=\"${CoordinateFormat.formatCoordinate(lon)}\">\n")
    }

    private fun writePointData(w: Writer, altitude: Float, time: Long) {
        // NaN marks a missing altitude and a non-positive value a missing time; either one leaves
        // its element out.
        if (!altitude.isNaN()) w.write(KmlTags.element("ele", CoordinateFormat.formatAltitude(altitude)))
        if (time > 0) w.write(KmlTags.element("time", TimeFormatter.format(time)))
    }
}
