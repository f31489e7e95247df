/*
 * Writes waypoints to a KML file, one Point placemark per Waypoint. export writes the XML header,
 * the kml root and the Document around the placemarks, and writePlacemark writes each placemark. A
 * placemark holds the name, the description, extra data from KmlSupport, a TimeStamp taken from
 * the location time, and coordinates. When a waypoint carries a photo file extra, an HTML img tag
 * in a CDATA section is placed ahead of its description text.
 */
package app.export

import android.content.Context
import android.location.Location
import app.geo.CoordinateFormats.CoordinateFormat
import app.geo.KmlTags
import app.geo.TimeFormatter
import sensors.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class KmlWaypointExporter(private val context: Context) : KmlWriterBase() {

    private fun writePlacemark(w: BufferedWriter, wp: Waypoint) {
        val loc: Location = wp.location

        w.write(KmlTags.openTag("Placemark"))
        w.write(
            KmlTags.element(
                "name", KmlTags.escape(wp.name)
            )
        )

        // The extra is cast to File, so any other type stored under this key throws
        // ClassCastException.
        if (wp.hasExtra("wp_photo_file")) {
            w.write(KmlTags.openTagInline("description"))

            val img = StringBuilder()
            // CDATA keeps this markup unescaped. Only the file name is used, under a relative
            // files/ folder, so a photo at /a/b/p1.jpg is referenced as files/p1.jpg.
            img.append("<![CDATA[<img style=\"max-width:500px;\" src=\"files/")
            img.append((wp.getExtra("wp_photo_file") as File).name)
            img.append("\">]]>").append("\n")
            w.write(img.toString())

            // the description text follows the photo
            w.write(KmlTags.escape(wp.description))

            w.write(KmlTags.closeTag("description"))
        } else {
            w.write(
                KmlTags.element(
                    "description", KmlTags.escape(wp.description)
                )
            )
        }

        KmlSupport.writeWaypointData(context, w, wp)

        w.write(KmlTags.openTag("TimeStamp"))
        w.write(
            KmlTags.element(
                "when",
                KmlTags.escape(TimeFormatter.format(loc.time))
            )
        )
        w.write(KmlTags.closeTag("TimeStamp"))

        w.write(KmlTags.openTag("Point"))
        // Point coordinates are comma separated as longitude,latitude,altitude, unlike the
        // space-separated gx:coord form.
        w.write(
            KmlTags.element(
                "coordinates", (CoordinateFormat.formatCoordinate(
                    loc.longitude
                ) + "," + CoordinateFormat.formatCoordinate(
                    loc.latitude
                ) + "," + CoordinateFormat.formatAltitude(loc.altitude))
            )
        )
        w.write(KmlTags.closeTag("Point"))
        w.write(KmlTags.closeTag("Placemark"))

    }


    /**
     * Placemarks use the context given to the constructor, not ctx. Entries of items that are not
     * Waypoint are skipped.
     */
    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File {
        BufferedWriter(FileWriter(outFile)).use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            w.write(KmlTags.openTagWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2"))

            w.write(KmlTags.openTag("Document"))

            for (wpt in items.filterIsInstance<Waypoint>()) {
                writePlacemark(w, wpt)
            }

            w.append(KmlTags.closeTag("Document"))
            w.append(KmlTags.closeTag("kml"))
        }


        return outFile
    }

}
