package app.garnetro

import android.location.Location
import app.geocode.SearchProvider
import app.geocode.SearchResult
import app.geo.Logger
import app.geo.RequestQueue
import app.geo.getStringOrNull
import org.json.JSONObject
import sensors.BoundingBox
import sensors.GeoPoint

abstract class GarneTroBase : SearchProvider {

    companion object

    private val requestClient = RequestQueue()
    private var loaded = false

    override val isLoaded: Boolean
        get() = loaded

    /**
     * Builds a proper GeoPoint to be used as the center coordinate
     * for the radius similar search depending on location and map viewport
     *
     * @param mapBounds map bounds
     * @param location  location (nullable)
     * @return coordinate pair - lat/lon
     */
    protected fun computeCenter(mapBounds: BoundingBox, location: Location?): GeoPoint {
        // if we have user location then use his location
        // otherwise use map viewport center
        return if (location != null) {
            GeoPoint.fromLocation(location)
        } else {
            mapBounds.centerPoint()
        }
    }

    /**
     * Creates a search query to external server using url provided
     *
     * @param query the url to search for
     * @return list of Search results or empty list if nothing was found
     */
    protected fun runSearch(query: String): List<SearchResult> {
        // A null body yields an empty list; exceptions from execute are not caught here and reach
        // the caller.
        val response = requestClient.execute(query).body
        return if (response != null) {
            parseResults(response)
        } else emptyList()
    }

    // Parses the results returned
    private fun parseResults(json: String): List<SearchResult> {
        val results = ArrayList<SearchResult>()
        // Any error is reported, and the results gathered so far are returned, so one malformed
        // entry cuts the list short.
        try {
            val jSearchResult = JSONObject(json)
            // A missing or false "success" flag yields an empty list.
            if (jSearchResult.has("success") && jSearchResult.getBoolean("success")) {
                if (jSearchResult.has("results")) {
                    val jResults = jSearchResult.getJSONArray("results")
                    var i = 0
                    val len = jResults.length()
                    while (i < len) {
                        val jResult = jResults.getJSONObject(i)
                        // name, centerLat and centerLon are required; if one is missing, parsing
                        // stops at this entry.
                        val name = jResult.getString("name")
                        val lat = jResult.getDouble("centerLat")
                        val lon = jResult.getDouble("centerLon")
                        // Every place gets the same provider label and the type "Nearby".
                        val result = OsmPlace("Example OSM", name, lat, lon)
                        with(result) {
                            website = jResult.getStringOrNull("website")
                            phone = jResult.getStringOrNull("phone")
                            openingHours = jResult.getStringOrNull("openingHours")
                            category = "Nearby"
                        }
                        if (jResult.has("shape")) {
                            // A bad shape is only reported, and the place is kept without it.
                            try {
                                result.shape = jResult.getJSONObject("shape").toString()
                            } catch (e: Exception) {
                                Logger.report(e)
                            }

                        }
                        if (jResult.has("rawTags")) {
                            // rawTags holds a JSON object encoded as a string, so it is parsed a
                            // second time; a bad value ends parsing of all later entries.
                            val temp = JSONObject(jResult.getString("rawTags"))
                            val iterator = temp.keys()
                            while (iterator.hasNext()) {
                                val key = iterator.next()
                                result.attributes[key] = temp.getString(key)
                            }
                        }
                        results.add(result)
                        i++
                    }
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
        }
        return results
    }

}
