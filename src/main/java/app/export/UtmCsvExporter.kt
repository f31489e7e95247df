/*
 * Writes waypoints to a semicolon-separated text file with a header and one line per waypoint,
 * using all export columns: name, description, coordinates, altitude, time, icon id and a UTM
 * position. Name and description pass through csvField so they cannot break the column layout. The
 * UTM text comes from converting each waypoint's position into one buffer that the instance
 * reuses.
 */
package app.export

import android.content.Context
import app.geo.CoordinateBase
import app.geo.CoordinateFormats
import app.geo.TimeFormatter
import app.geo.UtmConverter
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import sensors.Waypoint

/* Class to export waypoints as a text file (CSV style) */
class UtmCsvExporter : KmlWriterBase() {
    private val lineSeparator = System.getProperty("line.separator") ?: "\n"
    private val separator = ";"
    private val columns = ExportColumns.allColumns
    private val converter = UtmConverter()
    /**
     * Shared by every row and every export call on this instance; each UTM cell overwrites it
     * before it is written.
     */
    private val utmBuffer = CoordinateBase()

    override fun export(ctx: Context, outFile: File, data: List<*>, dataDir: String?): File? {
        BufferedWriter(FileWriter(outFile)).use { writer ->
            // Write Header
            val colCount = columns.size
            for (i in 0 until colCount) {
                val column = columns[i]
                writer.write(ExportColumns.columnTitle(ctx, column))
                writer.write(if (i < colCount - 1) separator else lineSeparator)
            }

            // Write Data
            @Suppress("UNCHECKED_CAST")
            val waypoints = data as List<Waypoint>
            for (wp in waypoints) {
                for (i in 0 until colCount) {
                    val column = columns[i]
                    when (column) {
                        ExportColumns.Column.Latitude -> writer.write(CoordinateFormats.formatCoordinate(wp.latitude))
                        ExportColumns.Column.Longitude -> writer.write(CoordinateFormats.formatCoordinate(wp.longitude))
                        ExportColumns.Column.Altitude -> writer.write(CoordinateFormats.formatAltitude(wp.altitude))
                        ExportColumns.Column.Time -> writer.write(TimeFormatter.format(wp.time))
                        // A missing name or description is written as an empty field.
                        ExportColumns.Column.Description -> writer.write(csvField(wp.desc ?: ""))
                        ExportColumns.Column.Name -> writer.write(csvField(wp.name ?: ""))
                        ExportColumns.Column.IconId -> writer.write(wp.mapIconId.toString())
                        ExportColumns.Column.UTM -> {
                            val point = wp.geoPoint
                            converter.fromLatLon(point.latitude, point.longitude, utmBuffer)
                            writer.write(utmBuffer.toString())
                        }
                    }
                    writer.write(if (i < colCount - 1) separator else lineSeparator)
                }
            }
        }

        return outFile
    }

    /**
     * A field holding the separator, a quote or a line break is quoted with its inner quotes
     * doubled: a;b becomes "a;b", and say "hi" becomes "say ""hi"""; other text is written
     * unchanged.
     */
    private fun csvField(value: String): String =
        if (value.contains(separator) || value.contains('"') || value.contains('\n') || value.contains('\r'))
            "\"" + value.replace("\"", "\"\"") + "\""
        else value

}
