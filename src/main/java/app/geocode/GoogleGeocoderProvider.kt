/*
 * Asks the Android platform Geocoder for at most five addresses matching the term and makes each
 * one a result named by its first address line. The provider reports itself disabled. An
 * IOException is logged and gives null, while a null address list gives an empty list.
 */
package app.geocode

import android.content.Context
import android.location.Geocoder
import android.location.Location
import app.geo.Logger
import sensors.BoundingBox
import java.io.IOException

class GoogleGeocoderProvider : SearchProvider {
    override val isEnabled: Boolean = false

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val geocoder = Geocoder(ctx)
            val results = mutableListOf<SearchResult>()
            val addresses = geocoder.getFromLocationName(searchTerm, 5)
            addresses?.forEach {
                val name = it.getAddressLine(0)
                val lat = it.latitude
                val lon = it.longitude
                results.add(SearchResult("Google Geocoder", name, lat, lon))
            }
            return results
        } catch (e: IOException) {
            Logger.log(e)
        }
        return null
    }
}
