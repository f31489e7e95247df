package app.garnetro

import android.content.Context
import android.location.Location
import app.geocode.GEOCODER_SETTING
import app.geocode.SearchResult
import app.geo.GeoUtils
import com.miberen.mapapp.Decryptor
import app.geo.Logger
import sensors.BoundingBox
import java.net.URLEncoder
import java.util.Locale

class OsmPlaceSearch : GarneTroBase() {

    override val isEnabled: Boolean = true

    /**
     * Base url of the search, decoded on first use.
     */
    private val baseUrl by lazy {
        // Decrypted only on first access and then reused for every query.
        System.getProperty(GEOCODER_SETTING)?.let { it + "places" }
            ?: Decryptor.decrypt("HhsdBhxTWUAaEw4bFQdHFxsFGQgABUEKGQJGGR8aWRwMFx0KHiEMFx0LDw==", "void")
    }

    /**
     * Creates the url to search for places around the given coordinate,
     * based on the search term
     *
     * @param lat         latitude
     * @param lon         longitude
     * @param searchTerm  search term
     * @return url string
     */
    private fun buildSearchUrl(lat: Double, lon: Double, searchTerm: String, xt: Int): String {

        val sb = StringBuilder()
        val lang = Locale.getDefault().language
        val format = GeoUtils.CoordinateFormatter
        // Encoding keeps spaces, '&' and '=' in the term from breaking the query string.
        val sTerm = URLEncoder.encode(searchTerm, "utf-8")

        // The language is the device language code, so "de-AT" sends "de"; limit and autoExpand
        // are fixed for every query.
        sb.append(baseUrl)
            .append("?lat=${format.format(lat)}")
            .append("&lon=${format.format(lon)}")
            .append("&xt=$xt")
            .append("&lang=$lang")
            .append("&limit=25")
            .append("&autoExpand=5")
            .append("&t=$sTerm")

        return sb.toString()
    }

    /**
     * Creates a search query to some external server
     *
     * @param ctx         context
     * @param searchTerm  search term
     * @return list of Search results, empty list if nothing was found, or null if the search term is blank
     */
    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?
    ): List<SearchResult>? {

        // Returns null, not an empty list, so callers can tell a skipped search from one with no
        // hits.
        if (searchTerm.isBlank()) {
            return null
        }

        // A known user location always takes precedence over the map viewport center.
        val center = computeCenter(mapViewBounds, location)

        // build the proper url to search depending on the location provided
        val query = buildSearchUrl(
            center.latitude,
            center.longitude,
            searchTerm,
            5000
        )

        // The logged url includes the user's search term.
        Logger.log("op query: $query")

        return runSearch(query)
    }

}
