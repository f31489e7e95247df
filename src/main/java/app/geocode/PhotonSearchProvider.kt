/*
 * Searches photon.komoot.io for a free-text term, limited to five features, and turns each GeoJSON
 * feature into a result. Each result's name comes from the feature's name and street, and its
 * extra text is the district, city and country. The provider reports itself disabled and returns a
 * list rather than null, empty when the body is null.
 */
package app.geocode

import android.content.Context
import android.location.Location
import app.geo.EventLogger
import app.geo.Logger
import app.geo.RequestQueue
import app.geo.getStringOrNull
import org.json.JSONObject
import sensors.BoundingBox
import java.net.URLEncoder

class PhotonSearchProvider : SearchProvider {

    override val isEnabled: Boolean = false

    private val client = RequestQueue()

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val results = mutableListOf<SearchResult>()
        val searchUrl = onGeocoderServer("https://photon.komoot.io/api/?q=${URLEncoder.encode(searchTerm, "utf8")}&limit=5")
        val json = client.httpGet(searchUrl).body
        if (json != null) {
            try {
                val jObj = JSONObject(json)
                val features = jObj.getJSONArray("features")
                for (i in 0 until features.length()) {
                    val feature = features.getJSONObject(i)
                    // GeoJSON stores coordinates as longitude then latitude, so index 0 is read as
                    // lon and index 1 as lat.
                    val arr = feature.getJSONObject("geometry").getJSONArray("coordinates")
                    val lon = arr.getString(0).toDouble()
                    val lat = arr.getString(1).toDouble()
                    val properties = feature.getJSONObject("properties")
                    val name = getStreetName(properties)
                    val region = getRegion(properties)
                    results.add(SearchResult("photon.komoot.io", name, lat, lon, region))
                }
            } catch (e: Exception) {
                Logger.log(e)
            }
        }
        return results
    }

    private fun getRegion(obj: JSONObject): String? {
        return joinProperties(obj, arrayOf("district", "city", "country"))
    }

    private fun getStreetName(obj: JSONObject): String {
        val name = joinProperties(obj, arrayOf("name", "street"))
        // When neither name nor street is present, the district stands in for the name.
        return if (name.isBlank()) {
            joinProperties(obj, arrayOf("district"))
        } else name
    }

    private fun joinProperties(obj: JSONObject, props: Array<String>): String {
        val list = mutableListOf<String?>()
        props.forEach {
            list.add(obj.getStringOrNull(it))
        }
        // Properties absent from the object come back as null and are dropped before the remaining
        // values are joined with ", ".
        return EventLogger.join(list.filterNotNull().toTypedArray(), ", ")
    }
}
