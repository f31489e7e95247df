/*
 * Writes recorded tracks to a KML file as one Document: an XML header, the kml root, shared styles
 * and a schema with accuracy and speed fields, then one Placemark per Track. Each placemark holds
 * a gx:MultiTrack that wraps a single gx:Track. The track's points are walked four times: once for
 * the when timestamps, once for the gx:coord triples, and once each for the accuracy and speed
 * values in ExtendedData. Because of this, the nth entry of every list belongs to the nth point.
 * The writer is closed by use before the same File is returned.
 */
package app.export

import android.content.Context
import app.geo.CoordinateFormats.CoordinateFormat
import app.geo.KmlTags
import app.geo.TimeFormatter
import app.geo.TrackDistance
import sensors.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class KmlTrackExporter : KmlWriterBase() {

    /**
     * timeDecimal formats accuracy values with at most one decimal digit, and speedDecimal formats
     * speeds with at most two. US symbols keep the decimal separator a dot on any device locale,
     * so 3.456 becomes "3.5" and "3.46".
     */
    private val timeDecimal = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
    private val speedDecimal = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))


    /**
     * FileWriter replaces any existing content of outFile. Entries of tracks that are not Track,
     * nulls included, are skipped by the filter below.
     */
    override fun export(ctx: Context, outFile: File, tracks: List<*>, title: String?): File {
        BufferedWriter(FileWriter(outFile)).use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            w.write("\n")
            w.write(
                KmlTags.openRoot(
                    "kml",
                    KmlSupport.mainNamespace(),
                    KmlSupport.gxNamespace()
                )
            )

            w.write(KmlTags.openTag("Document"))

            w.write(KmlTags.element("open", "1"))
            w.write(KmlTags.element("visibility", "1"))


            // Styles and the schema are written once, ahead of every placemark, so each placemark
            // can refer to them.
            w.write(KmlSupport.defaultStyle())

            w.write(KmlSupport.iconStyle("sh_grn-circle"))
            w.write(KmlSupport.iconHighlightStyle("sh_red-circle"))

            // The id "schema" is what each SchemaData's schemaUrl "#schema" points to. Its field
            // names "accuracy" and "speed" match the names of the two gx:SimpleArrayData blocks
            // written per track.
            w.write(KmlTags.openTagWithAttribute("Schema", "id", "schema"))

            w.write(
                KmlSupport.schemaField(
                    "accuracy",
                    "float", "Accuracy"
                )
            )
            w.write(
                KmlSupport.schemaField(
                    "speed",
                    "float", "Speed"
                )
            )

            w.write(KmlTags.closeTag("Schema"))

            for (t in tracks.filterIsInstance<Track>()) {
                val info = t.info

                w.write(KmlTags.openTag("Placemark"))

                // With no info, the placemark gets no name, description or track info, but it
                // still gets the style and the track body.
                if (info != null) {
                    if (!info.name.isNullOrBlank()) {
                        w.write(KmlTags.element("name", KmlTags.escape(info.name)))
                    }
                    if (!info.description.isNullOrBlank()) {
                        w.write(
                            KmlTags.element(
                                "description",
                                KmlTags.escape(info.description)
                            )
                        )
                    }
                    // writeTrackInfo writes into the same writer, so its output lands between the
                    // description and styleUrl.
                    KmlSupport.writeTrackInfo(
                        ctx,
                        w,
                        info
                    )
                }

                w.write(KmlTags.element("styleUrl", "#track"))

                w.write(KmlTags.openTagInline("gx:MultiTrack"))
                w.write(KmlTags.element("altitudeMode", "clampToGround"))
                w.write(KmlTags.element("gx:interpolate", "1"))

                // Under clampToGround, as defined by KML, the altitude in each gx:coord does not
                // lift the track off the ground.
                w.write(KmlTags.openTagInline("gx:Track"))
                w.write(KmlTags.element("altitudeMode", "clampToGround"))


                // When pointsOf returns null, gx:Track is closed empty and no ExtendedData is
                // written.
                val points = TrackDistance.pointsOf(t)

                if (points != null) {
                    // gx:Track lists times and coordinates as two parallel sequences matched by
                    // position. Both loops walk the same list, so their counts always agree.
                    for (tp in points) {
                        w.write(
                            KmlTags.element(
                                "when",
                                TimeFormatter.format(tp.time)
                            )
                        )
                    }

                    for (tp in points) {
                        // gx:coord is space separated with longitude first, then latitude, then
                        // altitude.
                        w.write(
                            KmlTags.element(
                                "gx:coord", StringBuilder(
                                    CoordinateFormat.formatCoordinate(
                                        tp.longitude
                                    )
                                )
                                    .append(" ")
                                    .append(CoordinateFormat.formatCoordinate(tp.latitude))
                                    .append(" ")
                                    .append(
                                        CoordinateFormat.formatAltitude(
                                            tp.altitude
                                        )
                                    )
                                    .toString()
                            )
                        )
                    }

                    w.write(KmlTags.openTagInline("ExtendedData"))

                    w.write(
                        KmlTags.openTagWithAttribute(
                            "SchemaData",
                            "schemaUrl", "#schema"
                        )
                    )

                    w.write(
                        KmlTags.openTagWithAttribute(
                            "gx:SimpleArrayData", "name",
                            "accuracy"
                        )
                    )

                    // One gx:value is written per point, in the same order as the when and
                    // gx:coord lists.
                    for (tp in points) {
                        w.write(KmlTags.element("gx:value", timeDecimal.format(tp.accuracy)))
                    }

                    w.write(KmlTags.closeTag("gx:SimpleArrayData"))

                    w.write(
                        KmlTags.openTagWithAttribute(
                            "gx:SimpleArrayData", "name",
                            "speed"
                        )
                    )

                    for (tp in points) {
                        w.write(KmlTags.element("gx:value", speedDecimal.format(tp.speed)))
                    }

                    w.write(KmlTags.closeTag("gx:SimpleArrayData"))

                    w.write(KmlTags.closeTag("SchemaData"))

                    w.write(KmlTags.closeTag("ExtendedData"))
                }

                // These closing tags run whether or not points was null, so every placemark stays
                // balanced.
                w.write(KmlTags.closeTag("gx:Track"))
                w.write(KmlTags.closeTag("gx:MultiTrack"))
                w.write(KmlTags.closeTag("Placemark"))
            }
            w.write(KmlTags.closeTag("Document"))
            w.write(KmlTags.closeTag("kml"))
        }



        return outFile
    }


}
