package app.geo

import kotlin.math.cos
import kotlin.math.sqrt
import sensors.GeoPoint3

/**
 * Planar maths on short legs: positions are projected onto a plane in metres around a reference
 * point (x east, y north), which is exact enough for legs of a few kilometres.
 */
object SegmentMath {

    private const val METERS_PER_DEGREE = app.geo.DistanceCalculator.EARTH_RADIUS * Math.PI / 180.0

    /** x (east) and y (north) in metres of the position relative to the origin. */
    @JvmStatic
    fun toPlane(originLat: Double, originLon: Double, lat: Double, lon: Double, out: DoubleArray): DoubleArray {
        out[0] = (lon - originLon) * METERS_PER_DEGREE * cos(Math.toRadians(originLat))
        out[1] = (lat - originLat) * METERS_PER_DEGREE
        return out
    }

    /**
     * Position of p relative to the leg a-b: [0] the distance along the leg from a (negative
     * before a), [1] the distance from the line through a and b, both in metres.
     */
    @JvmStatic
    fun alongAndAcross(p: GeoPoint3, a: GeoPoint3, b: GeoPoint3): DoubleArray =
        alongAndAcross(p.latitude, p.longitude, a, b)

    @JvmStatic
    fun alongAndAcross(lat: Double, lon: Double, a: GeoPoint3, b: GeoPoint3): DoubleArray {
        val pb = toPlane(a.latitude, a.longitude, b.latitude, b.longitude, DoubleArray(2))
        val pp = toPlane(a.latitude, a.longitude, lat, lon, DoubleArray(2))
        val len = sqrt(pb[0] * pb[0] + pb[1] * pb[1])
        if (len == 0.0) {
            return doubleArrayOf(0.0, sqrt(pp[0] * pp[0] + pp[1] * pp[1]))
        }
        val along = (pp[0] * pb[0] + pp[1] * pb[1]) / len
        val across = Math.abs(pp[0] * pb[1] - pp[1] * pb[0]) / len
        return doubleArrayOf(along, across)
    }

    /** Great-circle distances for the segment code; distanceTo takes latitude first. */
    class DistanceCalculator : app.geo.DistanceCalculator() {

        fun distanceTo(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double = haversine(lat1, lon1, lat2, lon2)

        fun distanceToPoint(a: GeoPoint3, b: GeoPoint3): Double = distanceBetween(a, b)
    }
}
