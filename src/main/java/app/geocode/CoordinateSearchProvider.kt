/*
 * Turns a search term written as a latitude/longitude pair into one result tagged "Coordinate".
 * Text that does not match COORDINATE_PATTERN in full, or that fails to parse, yields null.
 */
package app.geocode

import android.content.Context
import android.location.Location
import app.geo.Logger
import sensors.BoundingBox
import java.util.regex.Pattern

/**
 * Provider to handle user entered Latitude/Longitude coordinates.
 */
class CoordinateSearchProvider : SearchProvider {

    override val isEnabled: Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val matcher = COORDINATE_PATTERN.matcher(searchTerm)
        if (matcher.matches() && matcher.groupCount() >= 2) {
            try {
                val latS = matcher.group(1)
                val lonS = matcher.group(2)
                if (latS == null || lonS == null) {
                    return null
                }
                val lat = latS.toDouble()
                val lon = lonS.toDouble()
                val result = SearchResult("Coordinate Lat/Lon", "Lat, Lon: $searchTerm", lat, lon)
                result.category = "Coordinate"
                return listOf(result)
            } catch (e: NumberFormatException) {
                Logger.log(e)
            }
        }
        return null
    }

    companion object {
        /**
         * Group 1 is a latitude from -90 to 90 and group 2 a longitude from -180 to 180, each with
         * an optional sign and decimals, separated by one space or comma plus optional spaces.
         * "48.1, 11.5" matches; "91 0" does not.
         */
        private val COORDINATE_PATTERN = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))$")
    }
}
