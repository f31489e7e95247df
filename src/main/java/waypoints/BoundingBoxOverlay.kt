package waypoints

/** The bounding box overlay under the name the map screen uses. */
typealias BoundingBoxOverlay = app.waypoints.BboxOverlay
