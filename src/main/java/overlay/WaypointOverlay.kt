package overlay

/** The waypoint overlay under the package other screens import it from. */
typealias WaypointOverlay = y.WaypointOverlay
