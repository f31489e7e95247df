package app.routes

/**
 * The favourites are the waypoints of [WaypointDatabase] (the fav column), which also holds the
 * launch count the rating prompt reads: one store under two names.
 */
typealias FavoritesRepository = WaypointDatabase
