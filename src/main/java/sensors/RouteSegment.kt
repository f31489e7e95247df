package sensors

import app.geo.DistanceCalculator
import app.geo.SegmentCalculator
import app.geo.SegmentMath
import navigation.RoutePoint

/**
 * The corridor around one leg of a route; [passedDistance] is the route distance at the leg's
 * start, so [projectedDistance] gives the route distance of a position on the leg.
 */
class RouteSegment(private val segment: SegmentCalculator.Segment) {

    @JvmField
    var passedDistance = 0.0

    val start: GeoPoint get() = segment.start
    val end: GeoPoint get() = segment.end

    fun setPassedDistance(distance: Double) {
        passedDistance = distance
    }

    /** Takes the route distance from the previous route point. */
    fun setPreviousPoint(previous: RoutePoint) {
        passedDistance = previous.passedDistance + DistanceCalculator().distance(previous, segment.start)
    }

    /** Route distance of the position projected onto the leg. */
    fun projectedDistance(lat: Double, lon: Double): Double =
        passedDistance + SegmentMath.alongAndAcross(lat, lon, segment.start, segment.end)[0]

    /** Whether the position lies beside the leg, within the corridor's half width. */
    fun contains(lat: Double, lon: Double): Boolean {
        val aa = SegmentMath.alongAndAcross(lat, lon, segment.start, segment.end)
        val length = DistanceCalculator().distance(segment.start, segment.end)
        return aa[0] >= 0.0 && aa[0] <= length && aa[1] <= segment.width
    }
}
