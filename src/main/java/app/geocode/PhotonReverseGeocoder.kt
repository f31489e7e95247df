/*
 * Reverse-geocodes a point through the photon.komoot.io service and turns the first GeoJSON
 * feature of the reply into an address string. reverseGeocode fetches the URL from reverseUrl,
 * parses the body and hands it to parseAddress. parseName reads the same response shape to get a
 * short label.
 */
package app.geocode

import app.geo.JsonHelper
import app.geo.Logger
import app.geo.RequestQueue
import org.json.JSONException
import org.json.JSONObject

/**
 * Perform a reverse geocode request with photon.komoot.io
 */
class PhotonReverseGeocoder : BaseLayerFragment {

    private val client: RequestQueue = RequestQueue()

    override fun reverseGeocode(lat: Double, lon: Double): String? {
        try {
            val url = reverseUrl(lat, lon)
            // The request and the parse are each wrapped. Either failure, or a null body, is
            // logged where it is caught and ends in null.
            val jsonResp = client.httpGet(url, 1000, 2500).body
            if (jsonResp != null) {
                try {
                    val json = JSONObject(jsonResp)
                    return parseAddress(json)
                } catch (e: Exception) {
                    Logger.log(e)
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return null
    }

    override fun reverseUrl(lat: Double, lon: Double): String {
        // The query puts lon before lat and uses the plain Double text form, with no extra
        // formatting.
        return onGeocoderServer("https://photon.komoot.io/reverse?lon=$lon&lat=$lat")
    }

    @Throws(JSONException::class)
    fun parseAddress(rootObj: JSONObject): String? {
        val features = rootObj.getJSONArray("features")
        if (features.length() > 0) {
            val obj = features.getJSONObject(0)
            val properties = obj.getJSONObject("properties")
            val street = JsonHelper.joinDistinct(properties, arrayOf("street", "housenumber"), " ")
            val region = JsonHelper.joinDistinct(properties, arrayOf("district", "city", "country"))
            // A blank street part leaves only the region. Otherwise the street part, a comma and
            // the region are returned. An empty features array gives null.
            return if (!street.isBlank()) "$street, $region" else region
        }
        return null
    }

    /**
     * @return the name or street of the first feature, or null
     */
    @Throws(JSONException::class)
    fun parseName(rootObj: JSONObject): String? {
        val features = rootObj.getJSONArray("features")
        if (features.length() > 0) {
            val obj = features.getJSONObject(0)
            val properties = obj.getJSONObject("properties")
            if (properties.has("name")) {
                return properties.getString("name")
            } else if (properties.has("street")) {
                return properties.getString("street")
            }
        }
        return null
    }
}
