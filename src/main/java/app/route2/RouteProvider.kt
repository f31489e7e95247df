package app.route2

import android.content.Context
import routing.RouteSearchResult
import routing.RouteType
import sensors.GeoPoint

/**
 * A routing service the route screens can ask for routes. It is known by its id, which the
 * setting "routeprovider_id" stores; the registry lists the ones this variant offers.
 */
interface RouteProvider {
    val id: String?

    /** The ways of travel the service calculates routes for, its default first. */
    fun getRouteTypes(ctx: Context): List<RouteType>

    /**
     * Asks the service for up to [maxRoutes] alternative routes of [type] from [start] to [end].
     * Blocks (call it off the main thread) and throws when the service fails. Each route carries
     * its points, its segments (the map draws the alternatives from them), and its duration in ms as
     * routeInfo.time.
     */
    fun findRoutes(ctx: Context, start: GeoPoint, end: GeoPoint, type: RouteType, maxRoutes: Int): RouteSearchResult
}
