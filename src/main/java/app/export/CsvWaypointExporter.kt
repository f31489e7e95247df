/*
 * Writes every point of every given track to a semicolon-separated text file, one line per point,
 * after a header line of column titles. The track points are first gathered into one list. The
 * file is then written with the default columns latitude, longitude, altitude and time, each
 * formatted by the shared coordinate and time formatters.
 */
package app.export

import android.content.Context
import app.geo.CoordinateFormats
import app.geo.TimeFormatter
import app.geo.TrackDistance
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import sensors.Track
import sensors.TrackPoint

/* Class to export the points of tracks as a text file (CSV style) */
class CsvWaypointExporter : KmlWriterBase() {
    private val lineSeparator = System.getProperty("line.separator") ?: "\n"
    private val separator = ";"
    private val columns = ExportColumns.defaultColumns

    override fun export(ctx: Context, outFile: File, data: List<*>, dataDir: String?): File? {
        val trackPoints = ArrayList<TrackPoint>() // collect the single points of all tracks
        @Suppress("UNCHECKED_CAST")
        val tracks = data as List<Track>
        for (track in tracks) {
            val tPoints = TrackDistance.trackPoints(track)
            // Tracks for which no point list is returned are skipped.
            tPoints?.let { trackPoints.addAll(it) }
        }
        BufferedWriter(FileWriter(outFile)).use { writer ->
            // Write Header
            val colCount = columns.size
            for (i in 0 until colCount) {
                val column = columns[i]
                writer.write(ExportColumns.columnTitle(ctx, column))
                // The separator follows every column except the last, which gets the line
                // separator, so four columns give "a;b;c;d" plus a line end.
                writer.write(if (i < colCount - 1) separator else lineSeparator)
            }

            // Write Data
            for (tp in trackPoints) {
                for (i in 0 until colCount) {
                    val column = columns[i]
                    when (column) {
                        ExportColumns.Column.Latitude -> writer.write(CoordinateFormats.formatCoordinate(tp.latitude))
                        ExportColumns.Column.Longitude -> writer.write(CoordinateFormats.formatCoordinate(tp.longitude))
                        ExportColumns.Column.Altitude -> writer.write(CoordinateFormats.formatAltitude(tp.altitude))
                        ExportColumns.Column.Time -> writer.write(TimeFormatter.format(tp.time))
                        else -> {
                            // not supported
                        }
                    }
                    writer.write(if (i < colCount - 1) separator else lineSeparator)
                }
            }
        }

        return outFile
    }

}
