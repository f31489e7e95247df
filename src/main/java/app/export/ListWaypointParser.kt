package app.export

import app.geo.TimeFormatter
import sensors.Waypoint
import java.io.InputStream
import java.text.ParseException

/**
 * Reads a plain list of waypoints, one a line, fields separated by ";", "," or tabs: latitude and
 * longitude first, then optionally altitude, an ISO time and a name (e.g. the CSV the exporters
 * write). Lines whose first two fields are not coordinates, such as a header, are skipped.
 */
class ListWaypointParser {

    fun parse(stream: InputStream): List<Waypoint> {
        val result = ArrayList<Waypoint>()
        stream.bufferedReader().forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEachLine
            val sep = when {
                line.contains(';') -> ';'
                line.contains('\t') -> '\t'
                else -> ','
            }
            val fields = line.split(sep).map { it.trim() }
            val lat = fields.getOrNull(0)?.toDoubleOrNull() ?: return@forEachLine
            val lon = fields.getOrNull(1)?.toDoubleOrNull() ?: return@forEachLine
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@forEachLine
            var alt: Float? = null
            var time = 0L
            var name: String? = null
            for (f in fields.drop(2)) {
                if (f.isEmpty()) continue
                val number = f.toDoubleOrNull()
                when {
                    number != null && alt == null -> alt = number.toFloat()
                    f.contains('T') && f.first().isDigit() -> time = try {
                        TimeFormatter.parse(f).time
                    } catch (e: ParseException) {
                        time
                    }
                    name == null -> name = f
                }
            }
            val wp = Waypoint(name ?: "${result.size + 1}", lat, lon, time)
            alt?.let { wp.altitude = it }
            result.add(wp)
        }
        return result
    }
}
