/*
 * Holds one place search result with contact details, opening hours and a GeoJSON outline, and
 * limits equality to other OsmPlace objects.
 */
package app.garnetro

import app.geocode.SearchResult

class OsmPlace(
    provider: String,
    name: String,
    lat: Double,
    lon: Double,
    category: String? = null
) : SearchResult(provider, name, lat, lon, category) {

    private var sortOrder = -1

    var website: String? = null
    var phone: String? = null
    var openingHours: String? = null

    /** The place's outline as GeoJSON text. */
    var shape: String? = null

    override fun equals(other: Any?): Boolean {
        // Anything that is not an OsmPlace, including null, compares unequal before the parent's
        // check runs.
        return if (other != null && other is OsmPlace) {
            super.equals(other)
        } else false
    }

    override fun hashCode(): Int {
        return super.hashCode() + 1
    }

}
