package app.geocode

import android.content.Context
import android.location.Location
import app.geo.Angle
import sensors.BoundingBox

/**
 * Provider for coordinates entered in degrees with minutes and seconds, e.g.
 * "52°30'12\"N 13°24'E" or "52 30.2 N, 13 24.5 E" (the decimal form is CoordinateSearchProvider's).
 */
class CoordinateSearchProvider2 : SearchProvider {

    override val isEnabled: Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val m = PAIR.matchEntire(searchTerm.trim()) ?: return null
        return try {
            val lat = Angle.parseFormatted(m.groupValues[1]).toDecimal()
            val lon = Angle.parseFormatted(m.groupValues[2]).toDecimal()
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            val result = SearchResult("Coordinate DMS", "Lat, Lon: $searchTerm", lat, lon)
            result.category = "Coordinate"
            listOf(result)
        } catch (e: NumberFormatException) {
            null
        }
    }

    companion object {
        /** The latitude ends with N or S, the longitude with E or W. */
        private val PAIR = Regex("^([^NSns]+[NSns])[\\s,;]*([^EWew]+[EWew])$")
    }
}
