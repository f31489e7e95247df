/*
 * Searches the Nominatim service for a free-text term and maps each returned JSON entry to a
 * result labelled with a provider name taken from a string resource. The term is URL-encoded as
 * UTF-8. The class and type fields of each entry become the result's extra text through
 * formatPlaceType. The provider reports itself disabled.
 */
package app.geocode

import android.content.Context
import android.location.Location
import app.geo.Logger
import app.geo.RequestQueue
import com.miberen.mapapp.CM
import org.json.JSONArray
import res.AppStrings
import sensors.BoundingBox
import java.net.URLEncoder

/**
 * Use the nominatim.openstreetmap.org service to search for results
 */
class NominatimSearchProvider : SearchProvider {

    override val isEnabled: Boolean = false

    private val client = RequestQueue()

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val searchURL = onGeocoderServer("https://nominatim.openstreetmap.org/search?q=${URLEncoder.encode(searchTerm, "utf8")}&format=json")
            val providerName = getProviderName(ctx)
            // A null body gives null. Any exception, including an entry that lacks display_name,
            // lat, lon, class or type, is logged and discards every result gathered so far,
            // returning null.
            val body = client.httpGet(searchURL).body ?: return null
            val jsonArray = JSONArray(body)
            val nResults = jsonArray.length()
            val results = mutableListOf<SearchResult>()
            for (j in 0 until nResults) {
                val obj = jsonArray.getJSONObject(j)
                val name = obj.getString("display_name")
                val lat = obj.getDouble("lat")
                val lon = obj.getDouble("lon")
                val `class` = obj.getString("class")
                val type = obj.getString("type")
                val classinfo = formatPlaceType(`class`, type)
                results.add(SearchResult(providerName, name, lat, lon, classinfo))
            }
            return results
        } catch (e: Exception) {
            Logger.log(e)
        }
        return null
    }

    /**
     * Gives "class, type", with each part passed through CM.capitalize. A null class leaves only
     * the type.
     */
    private fun formatPlaceType(`class`: String?, type: String): String {
        val sb = StringBuilder()
        if (`class` != null) {
            sb.append(CM.capitalize(`class`))
            sb.append(", ")
        }
        sb.append(CM.capitalize(type))
        return sb.toString()
    }

    override fun getProviderName(ctx: Context): String {
        return ctx.getString(AppStrings.nominatimProviderName)
    }
}
