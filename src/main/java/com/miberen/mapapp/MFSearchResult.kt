/*
 * Holds one search result, a name, url and size plus a latitude/longitude bounding box, and builds
 * it from a JSON object through Factory.fromJson.
 */
package com.miberen.mapapp

import app.geo.Logger
import org.json.JSONException
import org.json.JSONObject

data class MFSearchResult(
    val name: String,
    val url: String,
    val size: Long,
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double
){
    companion object Factory  {
        fun fromJson(json: JSONObject): MFSearchResult? {
            try {
                val name = json.getString("name")
                val url = json.getString("url")
                val size = json.getLong("size")
                val minLat = json.getDouble("minLat")
                val minLon = json.getDouble("minLon")
                val maxLat = json.getDouble("maxLat")
                val maxLon = json.getDouble("maxLon")

                return MFSearchResult(name, url, size, minLat, minLon, maxLat, maxLon)
            } catch (e: JSONException) {
                Logger.report(e)
            }

            return null
        }
    }
}
