package routing

import sensors.RouteResponse

/**
 * The answer of one route search between two points: the alternative routes the route service
 * found, the best first. The route sheet draws them all and lets the user pick one by index.
 */
class RouteSearchResult(val routes: List<RouteResponse>) {

    /** The alternative at [index], or null when there is none. */
    fun getRoute(index: Int): RouteResponse? = routes.getOrNull(index)
}
