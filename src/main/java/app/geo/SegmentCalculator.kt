package app.geo

import navigation.RoutePoint
import sensors.GeoPoint

/**
 * Builds the corridor of a route point: the leg from the point to the next one (for the last
 * point the point itself, so that it is reached only near it), with the corridor's half width in
 * metres.
 */
class SegmentCalculator {

    class Segment(val start: GeoPoint, val end: GeoPoint, val width: Double)

    private val calculator = DistanceCalculator()

    /** Null when the point has neither a previous nor a next point. */
    fun calculateSegment(previous: RoutePoint?, point: RoutePoint, next: RoutePoint?, width: Double): Segment? = when {
        next != null -> Segment(GeoPoint(point), GeoPoint(next), width)
        previous != null -> Segment(GeoPoint(point), GeoPoint(point), width)
        else -> null
    }

    /** The route distance at the point, measured back from the following point. */
    fun calculatePassedDistance(next: RoutePoint, point: RoutePoint, @Suppress("UNUSED_PARAMETER") width: Double): Double =
        next.passedDistance - calculator.distance(next, point)
}
