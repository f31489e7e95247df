package overlays

/**
 * The zoom levels, both included, at which something is shown (for instance the levels of a
 * cached map area).
 */
class ZoomRange(val minZoom: Int, val maxZoom: Int)
