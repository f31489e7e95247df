package overlay

/** The track overlay under the package other screens import it from. */
typealias TrackOverlay = layers.TrackOverlay
