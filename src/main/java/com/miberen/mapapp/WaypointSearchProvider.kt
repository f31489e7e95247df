/*
 * Searches saved waypoints whose name or description starts with the search term and wraps each
 * match as a waypoint SearchResult. If the query fails the result is an empty list; if reading
 * rows fails, the rows read so far are returned.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.Cursor
import android.location.Location
import app.geo.Logger
import app.geocode.SearchProvider
import app.geocode.SearchResult
import app.routes.FavoritesRepository
import sensors.BoundingBox
import theme.CommonStrings

class WaypointSearchProvider : SearchProvider {

    override val isEnabled: Boolean = true

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        center: Location?
    ): ArrayList<SearchResult>? {

        val favRepo = FavoritesRepository.instance(ctx)
        val db = favRepo.database

        val ret = ArrayList<SearchResult>()

        val fSearch = searchTerm.trim().toString().lowercase()
        // LIMIT 25 is placed in the selection string because this query call takes no limit
        // argument. Both columns and the term are lowercased, so "Ber" matches "berlin hut" but
        // not "old berlin".
        val where =
            "lower(name) LIKE ? OR lower(desc) LIKE ? LIMIT 25"
        val whereArgs = arrayOf("$fSearch%", "$fSearch%")

        val c: Cursor = try {
            db.query(
                "waypoints",
                arrayOf("_id", "name", "desc", "lat", "lon"),
                where,
                whereArgs,
                null,
                null,
                null
            )
        } catch (e: Exception) {
            Logger.report(e)
            return ret
        }

        try {
            // use closes the cursor even when reading a row throws, and the outer catch then keeps
            // the results collected so far.
            c.use {
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndex("_id"))
                    val name = c.getString(c.getColumnIndex("name"))
                    val desc = c.getString(c.getColumnIndex("desc"))
                    val lat = c.getDouble(c.getColumnIndex("lat"))
                    val lon = c.getDouble(c.getColumnIndex("lon"))
                    val type = ctx.getString(CommonStrings.waypoint)
                    val r = SearchResult(type, name, lat, lon, desc)
                    r.setCategory("Waypoint")
                    // Extra slot 1 holds the waypoint's row id.
                    r.setExtra(1, id)
                    ret.add(r)
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
        }

        return ret
    }
}
