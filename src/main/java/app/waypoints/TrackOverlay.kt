package app.waypoints

/** The track overlay under the package the live track imports it from. */
typealias TrackOverlay = layers.TrackOverlay
