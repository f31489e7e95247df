/*
 * Writes a KML document of route results, and hands any list without routes to the track exporter.
 * export picks out the RouteResponse items; with none, KmlTrackExporter writes the file instead.
 * Otherwise one line style with id "route" is declared once in the Document, and every route
 * placemark points to it through styleUrl, so the width given to the constructor applies to all
 * routes.
 */
package app.export

import android.content.Context
import app.geo.CoordinateFormats.CoordinateFormat
import app.geo.KmlTags
import sensors.RouteResponse
import sensors.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Writes KML: tracks as [KmlTrackExporter] does, routes as LineString placemarks drawn
 * [lineWidth] pixels wide.
 */
class KmlWriter(private val lineWidth: Int = 4) : KmlWriterBase() {

    /**
     * Goes through export with a one-item list and no name.
     */
    fun write(ctx: Context, outFile: File, track: Track): File = export(ctx, outFile, listOf(track))

    override fun export(ctx: Context, outFile: File, items: List<*>, name: String?): File {
        val routes = items.filterIsInstance<RouteResponse>()
        // Once at least one route is present, the items that are not routes are left out of the
        // file.
        if (routes.isEmpty()) return KmlTrackExporter().export(ctx, outFile, items, name)
        // use closes the writer even when a write throws, and FileWriter replaces any earlier
        // content of outFile.
        BufferedWriter(FileWriter(outFile)).use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            w.write(KmlTags.openRoot("kml", KmlSupport.mainNamespace()))
            w.write(KmlTags.openTag("Document"))
            // A null or blank name leaves the Document without a name element.
            if (!name.isNullOrBlank()) w.write(KmlTags.element("name", KmlTags.escape(name)))
            w.write(KmlTags.openTagWithAttribute("Style", "id", "route"))
            w.write(KmlTags.openTag("LineStyle"))
            w.write(KmlTags.element("color", "ffff0000"))
            w.write(KmlTags.element("width", lineWidth.toString()))
            w.write(KmlTags.closeTag("LineStyle"))
            w.write(KmlTags.closeTag("Style"))
            for (r in routes) {
                w.write(KmlTags.openTag("Placemark"))
                w.write(KmlTags.element("name", KmlTags.escape(r.routeInfo.name)))
                // A null or empty description writes no description element.
                if (!r.routeInfo.desc.isNullOrEmpty()) w.write(KmlTags.element("description", KmlTags.escape(r.routeInfo.desc)))
                w.write(KmlTags.element("styleUrl", "#route"))
                w.write(KmlTags.openTag("LineString"))
                w.write(KmlTags.element("tessellate", "1"))
                // KML puts longitude before latitude, and the points are joined by spaces, e.g.
                // "8.68,50.11,123.5 8.69,50.12".
                val coords = r.points.joinToString(" ") { p ->
                    val alt = if (p.altitude.isNaN()) "" else "," + CoordinateFormat.formatAltitude(p.altitude)
                    CoordinateFormat.formatCoordinate(p.longitude) + "," + CoordinateFormat.formatCoordinate(p.latitude) + alt
                }
                w.write(KmlTags.element("coordinates", coords))
                w.write(KmlTags.closeTag("LineString"))
                w.write(KmlTags.closeTag("Placemark"))
            }
            w.write(KmlTags.closeTag("Document"))
            w.write(KmlTags.closeTag("kml"))
        }
        return outFile
    }
}
