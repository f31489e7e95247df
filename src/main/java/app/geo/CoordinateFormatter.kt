package app.geo

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import sensors.GeoPoint

/**
 * Turns a position into text of one coordinate system and reads it back. Each converter answers
 * in its own system: [formatCoordinates] falls back to [toUtmString], that to [formatMgrs], and
 * that to decimal degrees, so a converter overrides the one it knows.
 */
interface CoordinateFormatter {

    fun formatCoordinates(lat: Double, lon: Double): String = toUtmString(lat, lon)

    fun toUtmString(lat: Double, lon: Double): String = formatMgrs(lat, lon)

    fun formatMgrs(lat: Double, lon: Double): String = format(lat) + ", " + format(lon)

    /** Reads the text into the point; throws IllegalArgumentException for text it can't read. */
    fun parse(coordinate: String, point: GeoPoint) {
        val parts = coordinate.split(',', ' ', ';').filter { it.isNotBlank() }
        require(parts.size == 2) { "not a coordinate: $coordinate" }
        point.setLatLon(parts[0].trim().toDouble(), parts[1].trim().toDouble())
    }

    fun isValid(s: String?): Boolean = !s.isNullOrBlank()

    companion object {
        private val coordFormat = DecimalFormat("0.0######", DecimalFormatSymbols(Locale.US))
        private val altitudeFormat = DecimalFormat("0.#", DecimalFormatSymbols(Locale.US))

        /** A coordinate in degrees with up to seven decimals and a dot, e.g. "8.6821267". */
        @JvmStatic
        fun format(value: Double): String = synchronized(coordFormat) { coordFormat.format(value) }

        /** An altitude in metres with at most one decimal, e.g. "123.5". */
        @JvmStatic
        fun formatAltitude(value: Number): String = synchronized(altitudeFormat) { altitudeFormat.format(value.toDouble()) }

        /** Clamps a latitude to -90..90. */
        @JvmStatic
        fun normalizeLat(lat: Double): Double = lat.coerceIn(-90.0, 90.0)

        /** Wraps a longitude into -180..180, e.g. 190 into -170. */
        @JvmStatic
        fun normalizeLon(lon: Double): Double {
            if (lon >= -180.0 && lon <= 180.0) return lon
            val r = (lon + 180.0) % 360.0
            return (if (r < 0) r + 360.0 else r) - 180.0
        }
    }
}
