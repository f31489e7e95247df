package app.export

import android.content.Context
import app.geo.DateFormatter
import app.geo.KmlTags
import app.geo.UnitConverter
import sensors.TrackInfo
import sensors.Waypoint
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Writer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The shared parts of the KML files: namespaces, styles, the track schema, the extended data of
 * tracks and waypoints, and the zipping of a KML into a KMZ.
 */
object KmlSupport {

    fun mainNamespace(): String = "xmlns=\"http://www.opengis.net/kml/2.2\""

    fun gxNamespace(): String = "xmlns:gx=\"http://www.google.com/kml/ext/2.2\""

    /** The line style the tracks refer to as "#track". */
    fun defaultStyle(): String =
        KmlTags.openTagWithAttribute("Style", "id", "track") +
            KmlTags.openTag("LineStyle") +
            KmlTags.element("color", "ff0000ff") +
            KmlTags.element("width", "4") +
            KmlTags.closeTag("LineStyle") +
            KmlTags.closeTag("Style")

    /** A point style [id] with a circle icon at normal size. */
    fun iconStyle(id: String): String = pointStyle(id, "1.0")

    /** The highlighted form of a point style: the same icon, larger. */
    fun iconHighlightStyle(id: String): String = pointStyle(id, "1.3")

    private fun pointStyle(id: String, scale: String): String {
        val color = id.removePrefix("sh_").substringBefore('-')
        return KmlTags.openTagWithAttribute("Style", "id", id) +
            KmlTags.openTag("IconStyle") +
            KmlTags.element("scale", scale) +
            KmlTags.openTag("Icon") +
            KmlTags.element("href", "http://maps.google.com/mapfiles/kml/paddle/$color-circle.png") +
            KmlTags.closeTag("Icon") +
            KmlTags.closeTag("IconStyle") +
            KmlTags.closeTag("Style")
    }

    /** One per-point value array of the track schema. */
    fun schemaField(name: String, type: String, displayName: String): String =
        "<gx:SimpleArrayField name=\"${KmlTags.escape(name)}\" type=\"${KmlTags.escape(type)}\">\n" +
            KmlTags.element("displayName", KmlTags.escape(displayName)) +
            KmlTags.closeTag("gx:SimpleArrayField")

    /** The figures of a track as extended data of its placemark. */
    fun writeTrackInfo(ctx: Context, w: Writer, info: TrackInfo) {
        w.write(KmlTags.openTag("ExtendedData"))
        if (info.activity.isNotBlank()) data(w, "activity", info.activity)
        if (info.timestamp > 0) data(w, "start", DateFormatter.formatDateTime(info.timestamp))
        if (info.distance > 0) data(w, "distance", UnitConverter.formatDistance(info.distance, null).formatWithValue(ctx))
        if (info.duration > 0) data(w, "duration", UnitConverter.formatElapsedTime(info.duration * 1000L))
        if (info.pointCount > 0) data(w, "points", info.pointCount.toString())
        w.write(KmlTags.closeTag("ExtendedData"))
    }

    /** The app's own values of a waypoint as extended data of its placemark. */
    fun writeWaypointData(ctx: Context, w: Writer, wp: Waypoint) {
        w.write(KmlTags.openTag("ExtendedData"))
        data(w, "iconId", wp.iconId.toString())
        if (wp.zoom != -1) data(w, "zoom", wp.zoom.toString())
        if (!wp.altitude.isNaN()) data(w, "altitude", UnitConverter.formatMeters(wp.altitude.toDouble(), null).formatWithValue(ctx))
        w.write(KmlTags.closeTag("ExtendedData"))
    }

    private fun data(w: Writer, name: String, value: String) {
        w.write(KmlTags.openTagWithAttribute("Data", "name", name))
        w.write(KmlTags.element("value", KmlTags.escape(value)))
        w.write(KmlTags.closeTag("Data"))
    }

    /** Writes [outFile] as a zip holding [innerFile] under its own name; the inner file is removed. */
    fun zip(innerFile: File, outFile: File) {
        ZipOutputStream(FileOutputStream(outFile)).use { zip ->
            zip.putNextEntry(ZipEntry(innerFile.name))
            FileInputStream(innerFile).use { it.copyTo(zip) }
            zip.closeEntry()
        }
        innerFile.delete()
    }
}
