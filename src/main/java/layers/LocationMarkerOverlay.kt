package layers

/** The location overlay under the name the touch handler uses. */
typealias LocationMarkerOverlay = app.waypoints.LocationOverlay
