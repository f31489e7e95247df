/*
 * Runs one query over the favourites database and turns each matching row into a `SearchResult`.
 * Any error is logged and does not reach the caller.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.geo.Logger
import app.geocode.SearchProvider
import app.geocode.SearchResult
import app.routes.FavoritesRepository
import sensors.BoundingBox

/**
 * Searches the user's favourite places (waypoints marked as favourite) by the start of their
 * name.
 */
class FavoritesSearchProvider(context: Context) : SearchProvider {

    private val repo = FavoritesRepository.instance(context.applicationContext)

    override val isEnabled: Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val ret = ArrayList<SearchResult>()
        // The term is trimmed and lowercased to match `lower(name)`, then bound with a trailing
        // "%". For example, " Caf " matches names starting with "caf". An empty term matches every
        // favourite, capped at 25 results in name order.
        val term = searchTerm.trim().lowercase()
        try {
            repo.database.query(
                "waypoints", arrayOf("_id", "name", "desc", "lat", "lon"),
                "fav=1 AND lower(name) LIKE ?", arrayOf("$term%"), null, null, "name", "25"
            ).use { c ->
                while (c.moveToNext()) {
                    // Columns are read by their position in the projection: 1 is the name (null
                    // becomes ""), 3 and 4 are latitude and longitude, and 2 is the description.
                    val r = SearchResult("Favorites", c.getString(1) ?: "", c.getDouble(3), c.getDouble(4), c.getString(2))
                    r.setCategory("Favorite")
                    // Extra slot 1 holds the waypoint row id, from column 0.
                    r.setExtra(1, c.getLong(0))
                    ret.add(r)
                }
            }
        } catch (e: Exception) {
            // On failure, the results collected so far are returned, so the result is never null.
            Logger.report(e)
        }
        return ret
    }
}
