/*
 * Reads optional values from a JSONObject: missing keys yield the caller's default, or null for
 * getStringOrNull.
 */
package app.geo

import org.json.JSONException
import org.json.JSONObject

/**
 * Return the [key]'s [Long] value or [defaultValue]
 */
fun JSONObject.getLongOrDefault(key: String, defaultValue: Long): Long {
    // A key that is present but not convertible to a long makes getLong throw, and nothing here
    // catches it.
    return if (has(key)) {
        getLong(key)
    } else {
        defaultValue
    }
}

fun JSONObject.getStringOrDefault(key: String, defVal: String): String {
    var result = defVal
    if (has(key)) {
        result = getString(key)
    }
    return result
}

/**
 * Return the [key]'s [String] value or null.
 */
fun JSONObject.getStringOrNull(key: String): String? {
    var result: String? = null
    try {
        // A present value that getString rejects is reported and the result stays null.
        if (has(key)) {
            result = getString(key)
        }
    } catch (e: JSONException) {
        Logger.report(e)
    }
    return result
}
