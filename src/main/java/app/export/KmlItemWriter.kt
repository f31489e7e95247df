/*
 * Writes a single Route as a KML file. The file has a header with the route's escaped name and
 * optional description, and a fixed yellow-pushpin style pair. It holds one Placemark whose
 * geometry is a Polygon for area routes and a LineString for all other routes. Each route point is
 * written as a lon,lat,altitude tuple, and the footer then closes the Document and kml elements
 * opened by the header. export takes the first item of its list and casts it to Route.
 */
package app.export

import android.content.Context
import app.geo.CoordinateFormatter
import app.geo.KmlTags.closeTag
import app.geo.KmlTags.element
import app.geo.KmlTags.escape
import app.geo.KmlTags.openTag
import app.geo.KmlTags.openTagWithAttr
import sensors.Route
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

@Suppress("unused")
class KmlItemWriter : KmlWriterBase() {

    /**
     * Opens the kml root and the Document element, which stay open until writeFooter closes them;
     * the description element is left out when the route has none.
     */
    private fun writeHeader(
        writer: BufferedWriter,
        route: Route,
    ) {
        with(writer) {
            write("""<?xml version="1.0" encoding="UTF-8"?>""")
            write("\n")
            write(openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            write(openTag("Document"))

            write(element("name", escape(route.name)))
            route.description?.let { d ->
                write(element("description", escape(d)))
            }
        }
    }

    private fun writeDocument(outFile: File, route: Route) {

        // use closes the writer even when a write throws; FileWriter replaces any existing content
        // of outFile.
        BufferedWriter(FileWriter(outFile)).use { writer ->
            writeHeader(writer, route)

            // The Placemark selects these styles through the #m_ylw-pushpin styleUrl below; the
            // normal and highlight styles differ only in icon scale, 1.1 against 1.3.
            writer.write(
                "<StyleMap id=\"m_ylw-pushpin\">\n" +
                        "\t<Pair>\n" +
                        "\t\t<key>normal</key>\n" +
                        "\t\t<styleUrl>#s_ylw-pushpin</styleUrl>\n" +
                        "\t</Pair>\n" +
                        "\t<Pair>\n" +
                        "\t\t<key>highlight</key>\n" +
                        "\t\t<styleUrl>#s_ylw-pushpin_hl</styleUrl>\n" +
                        "\t</Pair>\n" +
                        "</StyleMap>\n" +
                        "<Style id=\"s_ylw-pushpin\">\n" +
                        "\t<IconStyle>\n" +
                        "\t\t<scale>1.1</scale>\n" +
                        "\t\t<Icon>\n" +
                        "\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>\n" +
                        "\t\t</Icon>\n" +
                        "\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n" +
                        "\t</IconStyle>\n" +
                        "</Style>\n" +
                        "<Style id=\"s_ylw-pushpin_hl\">\n" +
                        "\t<IconStyle>\n" +
                        "\t\t<scale>1.3</scale>\n" +
                        "\t\t<Icon>\n" +
                        "\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>\n" +
                        "\t\t</Icon>\n" +
                        "\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n" +
                        "\t</IconStyle>\n" +
                        "</Style>"
            )
            writer.write("\n")

            writer.write(openTag("Placemark"))
            writer.write(element("name", escape(route.name)))
            writer.write("<styleUrl>#m_ylw-pushpin</styleUrl>\n")

            // An area route becomes a Polygon with an outer LinearRing; any other kind becomes a
            // LineString.
            if (route.kind == Route.Kind.AREA.id) {
                writer.write(openTag("Polygon"))
                writer.write(
                    "<tessellate>1</tessellate>\n" +
                            "\t\t\t<outerBoundaryIs>\n" +
                            "\t\t\t\t<LinearRing>\n" +
                            "\t\t\t\t\t<coordinates>"
                )
            } else {
                writer.write(openTag("LineString"))
                writer.write(element("tessellate", "1"))
                writer.write(openTag("coordinates"))
            }

            // KML expects longitude first, so each point becomes "lon,lat,alt " with a trailing
            // space. A route of two points yields two space-separated tuples, built in memory and
            // written at once.
            val sb = StringBuilder()
            route.points.forEach { p ->
                sb.append(CoordinateFormatter.format(p.lon)).append(",")
                sb.append(CoordinateFormatter.format(p.lat)).append(",")
                sb.append(CoordinateFormatter.formatAltitude(p.elevation())).append(" ")
            }
            writer.write(sb.toString())

            // This must test the same condition as the opening branch above, or the Polygon and
            // LineString tags would not balance.
            if (route.kind == Route.Kind.AREA.id) {
                writer.write(
                    "</coordinates>\n" +
                            "\t\t\t\t</LinearRing>\n" +
                            "\t\t\t</outerBoundaryIs>        "
                )
                writer.write(closeTag("Polygon"))
            } else {
                writer.write(closeTag("coordinates"))
                writer.write(closeTag("LineString"))
            }

            writer.write(closeTag("Placemark"))
            writeFooter(writer)
        }
    }

    private fun writeFooter(writer: BufferedWriter) {
        writer.write(closeTag("Document"))
        writer.write(closeTag("kml"))
    }

    override fun export(
        ctx: Context, outFile: File, items: List<*>, name: String?
    ): File {
        // Only the first item is written, and the name is ignored; an empty list throws
        // NoSuchElementException, and a non-Route item throws ClassCastException.
        writeDocument(outFile, items.first() as Route)
        return outFile
    }

    fun exportItem(ctx: Context, outFile: File, item: Route): File {
        return export(ctx, outFile, listOf(item))
    }
}
