package app.geocode

import android.content.Context
import android.location.Location
import app.geo.Logger
import app.geo.MgrsConverter
import sensors.BoundingBox
import sensors.GeoPoint

/**
 * Provider for handling search terms as MGRS coordinates, User supplied term is checked if it is a valid MGRS coordinate
 */
class MgrsSearchProvider : SearchProvider {
    override val isEnabled: Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        return try {
            val converter = MgrsConverter()
            val point = GeoPoint()
            // parse fills point in place. Any parse failure throws and is turned into null below,
            // so invalid MGRS text gives null, not an empty list.
            converter.parse(searchTerm, point)
            // The entered MGRS text becomes the result name.
            val result = SearchResult("MGRS", searchTerm, point.latitude, point.longitude)
            result.category = "Coordinate"
            listOf(result)
        } catch (e: Exception) {
            Logger.log(e)
            null
        }
    }
}
