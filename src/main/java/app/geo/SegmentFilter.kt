package app.geo

import sensors.GeoPoint3

/** Measures how far a position lies off a route leg. */
class SegmentFilter {

    /** Distance in metres of p from the line through a and b. */
    fun distanceToSegment(p: GeoPoint3, a: GeoPoint3, b: GeoPoint3): Double = SegmentMath.alongAndAcross(p, a, b)[1]
}
