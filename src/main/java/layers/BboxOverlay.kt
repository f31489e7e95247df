package layers

/** The bounding box overlay under the names the map's overlay manager uses. */
typealias BboxOverlay = app.waypoints.BboxOverlay
typealias BoundingBoxOverlay = app.waypoints.BboxOverlay
