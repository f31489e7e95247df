package app.route2

/**
 * A routing service the route screens can ask for routes. It is known by its id, which the
 * setting "routeprovider_id" stores; the registry lists the ones this variant offers.
 */
interface RouteProvider {
    val id: String?
}
