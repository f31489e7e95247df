package sensors

/** A thinned-out copy of one track segment, with its bounds, for drawing at small scales. */
class FastDrawSegment(val trackId: Long, val segment: Int, val bbox: BoundingBox, val points: List<GeoPoint>)

/** The fast-draw segments of one track. */
class TrackWithSegments(val trackId: Long) {
    val segments = ArrayList<FastDrawSegment>()

    /** The box around all segments; null without segments. */
    val boundingBox: BoundingBox?
        get() = segments.fold(null as BoundingBox?) { box, s -> box?.extend(s.bbox) ?: BoundingBox(s.bbox) }
}

/**
 * An altitude from a source other than the fix (e.g. a barometer or elevation data), in metres,
 * with its accuracy in metres and the kind of source.
 */
class AltitudeSource(val altitude: Double, val accuracy: Float, val source: Int)
