/*
 * Reads optional values from an org.json JSONObject: a boolean with a fallback, the int under the
 * first present of several alternative keys, and a separator-joined string of values under several
 * keys.
 */
package app.geo

import org.json.JSONException
import org.json.JSONObject

object JsonHelper {

    @Throws(JSONException::class)
    fun optBoolean(json: JSONObject, key: String, fallback: Boolean) =
            if (json.has(key)) json.getBoolean(key) else fallback

    /**
     * Absent keys are skipped, and so is a value equal to the one just appended. For example, keys
     * a, b, c holding X, X, Y give "X, Y"; repeats that are not adjacent are kept.
     */
    fun joinDistinct(jsonObject: JSONObject, jsKeys: Array<String>, sep: String = ", "): String {
        val sb = StringBuilder()
        var lastStr: String? = null
        for (jsKey in jsKeys) {
            try {
                if (jsonObject.has(jsKey)) {
                    val jsKeyValue = jsonObject.getString(jsKey)
                    if (lastStr == null || lastStr != jsKeyValue) {
                        if (sb.isNotEmpty()) sb.append(sep)
                        sb.append(jsKeyValue)
                        lastStr = jsKeyValue
                    }
                }
            } catch (t: JSONException) {
                // A failed read is logged and that key is skipped, so the join goes on.
                Logger.logException(t)
            }
        }
        return sb.toString()
    }

    @Throws(JSONException::class)
    fun getFirstInt(json: JSONObject, vararg altKeys: String): Int {
        if (altKeys.isEmpty()) throw IllegalArgumentException("At least one key must be given!")
        for (key in altKeys) {
            if (json.has(key)) {
                return json.getInt(key)
            }
        }
        throw JSONException("No value for ${ArrayStrings.join(altKeys)}")
    }
}
