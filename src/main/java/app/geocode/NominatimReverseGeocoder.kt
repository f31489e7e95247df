/*
 * Reverse-geocodes a point through the Nominatim service and offers helpers that shorten its JSON
 * address data or display names. reverseGeocode builds the URL through reverseUrl and
 * buildReverseUrl, fetches it with the instance's RequestQueue and returns the display_name field.
 * getAreaName and getRoad read the nested address object of such a response. The companion helpers
 * work only on their arguments and keep no state.
 */
package app.geocode

import android.content.Context
import app.geo.CoordinateFormats
import app.geo.Logger
import app.geo.RequestQueue
import org.json.JSONException
import org.json.JSONObject
import res.AppStrings

class NominatimReverseGeocoder(ctx: Context) : BaseLayerFragment {

    private val client = RequestQueue()
    /**
     * Built once per instance from a string resource and a fixed domain, and sent as the email
     * parameter of every reverse request.
     */
    private val email: String = ctx.getString(AppStrings.emailUser) + "@mapco.example"

    /**
     * @return the display name of the address or null
     */
    override fun reverseGeocode(lat: Double, lon: Double): String? {
        try {
            val geocodeUrl = reverseUrl(lat, lon)
            // A null body gives null. Any exception, including a missing display_name, is logged
            // and also ends in null, so callers cannot tell a point with no address from a failed
            // request.
            val s = client.httpGet(geocodeUrl, 1000, 2500).body ?: return null
            val rootObj = JSONObject(s)
            return rootObj.getString("display_name")
        } catch (e: Exception) {
            Logger.log(e)
        }
        return null
    }

    /**
     * Always asks for address details at zoom 18, and the built URL then passes through
     * onGeocoderServer.
     */
    override fun reverseUrl(lat: Double, lon: Double): String = onGeocoderServer(buildReverseUrl(lat, lon, true))

    @Throws(JSONException::class)
    fun getAreaName(rootObj: JSONObject): String? {
        val adr = rootObj.getJSONObject("address")
        // Joins the values that are present in this order, skipping any that repeats the one
        // before it. Throws if the address object itself is missing.
        return joinDistinct(adr, "suburb", "city_district", "county")
    }

    @Throws(JSONException::class)
    fun getRoad(rootObj: JSONObject): String? {
        val adr = rootObj.getJSONObject("address")
        return if (adr.has("road")) {
            adr.getString("road")
        } else null
    }

    /**
     * With details set to false the URL asks for addressdetails=0 and sends no zoom. Only
     * reverseUrl calls this, and it always passes true.
     */
    private fun buildReverseUrl(lat: Double, lon: Double, details: Boolean): String {
        val sb = StringBuilder("https://nominatim.openstreetmap.org/reverse")
            .append("?format=json&lat=")
            .append(CoordinateFormats.format(lat))
            .append("&lon=")
            .append(CoordinateFormats.format(lon))
            .append(if (details) "&zoom=18&addressdetails=1" else "&addressdetails=0")
            .append("&email=")
            .append(email)
        return sb.toString()
    }

    companion object {
        /**
         * Only consecutive duplicates are dropped: values A, A, B give "A, B", but A, B, A give
         * "A, B, A". Missing keys are skipped, and if no key is found the result is an empty
         * string, not null.
         */
        fun joinDistinct(adr: JSONObject, vararg jsKeys: String): String {
            val sb = StringBuilder()
            var last: String? = null
            jsKeys.forEach {
                try {
                    if (adr.has(it)) {
                        val ref = adr.getString(it)
                        if (last == null || last != ref) {
                            if (sb.isNotEmpty()) {
                                sb.append(", ")
                            }
                            sb.append(ref)
                            last = ref
                        }
                    }
                } catch (e: JSONException) {
                    Logger.log(e)
                }
            }
            return sb.toString()
        }

        /**
         * Just use the first minor parts for the address.
         *
         *
         * Result doesn't end with a separator
         *
         * @param maxLen max length of the returned string
         * @return a nicely formatted address or null
         */
        fun shortenAddress(input: String?, maxLen: Int): String? {
            if (input != null) {
                // The part before the first comma is always dropped, and input without a comma
                // returns null.
                val i = input.indexOf(',')
                if (i != -1) {
                    val res = StringBuilder()
                    var end = i + 1
                    // At most four comma-terminated parts are taken, and a part whose length plus
                    // the text so far exceeds maxLen stops the loop. Example: "Cafe, Main St,
                    // Town" skips "Cafe", adds "Main St", then takes "Town" as the tail and
                    // returns "Main St, Town".
                    for (idx in 0..3) {
                        val start = end
                        val next = input.indexOf(',', start)
                        if (next != -1) {
                            val `val` = input.substring(start, next).trim()
                            if (res.length + `val`.length > maxLen) {
                                break
                            }
                            if (res.isNotEmpty()) {
                                res.append(", ")
                            }
                            res.append(`val`)
                            end = next + 1
                        } else {
                            if (input.length > start) {
                                val tail = input.substring(start).trim()
                                if (res.isNotEmpty() && tail.isNotEmpty()) {
                                    res.append(", ")
                                }
                                res.append(tail)
                            }
                            break
                        }
                    }
                    return res.toString()
                }
            }
            return null
        }

        /**
         * Get the name of a location for something like a View title. Not intended for a complete address.
         * If the given address is null, null is returned
         *
         * @return the bare name of a location or null
         */
        fun firstPart(address: String?): String? {
            return if (address != null) {
                val i = address.indexOf(',')
                if (i != -1) {
                    address.substring(0, i)
                } else address
            } else null
        }
    }
}
