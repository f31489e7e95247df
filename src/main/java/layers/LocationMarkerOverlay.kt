package layers

/** The picked-location circle (overlay 1) under the name the map and the touch handler use. */
typealias LocationMarkerOverlay = app.waypoints.CircleOverlay
