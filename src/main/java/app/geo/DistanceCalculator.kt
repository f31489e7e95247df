/*
 * Each distance overload, including the polyline sum, ends in the companion's haversine, and each
 * bearing overload ends in the companion's bearing, so a change to either formula or to
 * EARTH_RADIUS reaches every caller. The overloads differ only in how they take their points
 * (GeoPoint3, Location or raw degrees), which they reorder into latitude-first arguments.
 * Instances hold no state.
 */
package app.geo

import android.location.Location
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import sensors.GeoPoint3

/**
 * Great-circle distances (metres) and initial bearings (degrees clockwise from north, 0..360) on
 * a sphere of the earth's mean radius.
 */
open class DistanceCalculator {

    /** Haversine distance in metres. */
    fun distanceBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double, lonFirst: Boolean): Double =
        if (lonFirst) haversine(lon1, lat1, lon2, lat2) else haversine(lat1, lon1, lat2, lon2)

    /** Takes longitude before latitude for each point. */
    fun distanceBetween(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double =
        haversine(lat1, lon1, lat2, lon2)

    /**
     * Mixed GeoPoint3 and Location overloads read latitude and longitude from each side the same
     * way.
     */
    fun distanceBetween(a: GeoPoint3, b: GeoPoint3): Double = haversine(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distanceBetween(a: GeoPoint3, b: Location): Double = haversine(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distanceBetween(a: Location, b: GeoPoint3): Double = haversine(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distance(a: GeoPoint3, b: GeoPoint3): Double = distanceBetween(a, b)

    fun distanceTo(a: GeoPoint3, b: Location): Double = distanceBetween(a, b)

    fun distanceTo(a: GeoPoint3, b: GeoPoint3): Double = distanceBetween(a, b)

    fun distanceFrom(p: GeoPoint3, lat: Double, lon: Double): Double = haversine(p.latitude, p.longitude, lat, lon)

    fun distanceFromLocation(loc: Location, p: GeoPoint3): Double = distanceBetween(loc, p)

    fun distanceFromCenter(center: GeoPoint3, p: GeoPoint3): Double = distanceBetween(center, p)

    /** Sum of the legs of a polyline; 0 for fewer than two points. */
    fun totalDistance(points: List<GeoPoint3>): Double {
        var sum = 0.0
        // Starting at 1 pairs each point with the one before it, so n points give n-1 legs.
        for (i in 1 until points.size) {
            sum += distanceBetween(points[i - 1], points[i])
        }
        return sum
    }

    fun bearing(from: GeoPoint3, to: GeoPoint3): Double = bearing(from.latitude, from.longitude, to.latitude, to.longitude)

    fun bearingTo(from: Location, to: GeoPoint3): Double = bearing(from.latitude, from.longitude, to.latitude, to.longitude)

    fun bearingTo(from: GeoPoint3, to: GeoPoint3): Double = bearing(from, to)

    /**
     * Static, so GeoDistance and GeoMath.Projection reach the formula and the radius without an
     * instance.
     */
    companion object {
        /** Mean earth radius in metres. */
        const val EARTH_RADIUS = 6371008.8

        @JvmStatic
        fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val dPhi = phi2 - phi1
            val dLambda = Math.toRadians(lon2 - lon1)
            // h is the haversine of the central angle. For 0,0 to 0,1: dPhi 0, dLambda 0.0174533
            // rad, h 7.615e-5, sqrt 0.0087266, distance about 111195 m.
            val h = sin(dPhi / 2) * sin(dPhi / 2) + cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
            // The clamp keeps rounding from pushing sqrt(h) above 1 near antipodal points, where
            // asin would return NaN.
            return 2 * EARTH_RADIUS * asin(min(1.0, sqrt(h)))
        }

        /** Initial great-circle bearing from the first to the second point, 0..360 degrees. */
        @JvmStatic
        fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val dLambda = Math.toRadians(lon2 - lon1)
            val y = sin(dLambda) * cos(phi2)
            val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLambda)
            // atan2 yields -180..180; adding 360 and taking the remainder maps bearings west of
            // north to 180..360, e.g. -90 (due west) to 270.
            return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
        }
    }
}
