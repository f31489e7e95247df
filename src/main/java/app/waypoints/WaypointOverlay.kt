package app.waypoints

/** The waypoint overlay under the package other screens import it from. */
typealias WaypointOverlay = y.WaypointOverlay
