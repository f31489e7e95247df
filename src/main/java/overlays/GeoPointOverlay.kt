package overlays

/** The bounding box overlay (a cached map's area) under the name the map screen casts it to. */
typealias GeoPointOverlay = app.waypoints.BboxOverlay
