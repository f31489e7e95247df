package app.geo

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import sensors.GeoPoint

object GeoMath {

    /** Finds the point at a distance and bearing from a start on the sphere. */
    class Projection {
        /**
         * Writes into out the point reached from lat/lon after distance metres on the great circle
         * of the initial bearing (degrees clockwise from north).
         */
        fun project(lat: Double, lon: Double, distance: Double, bearing: Double, out: GeoPoint): GeoPoint {
            val delta = distance / DistanceCalculator.EARTH_RADIUS
            val theta = Math.toRadians(bearing)
            val phi1 = Math.toRadians(lat)
            val lambda1 = Math.toRadians(lon)
            val phi2 = asin(sin(phi1) * cos(delta) + cos(phi1) * sin(delta) * cos(theta))
            val lambda2 = lambda1 + atan2(sin(theta) * sin(delta) * cos(phi1), cos(delta) - sin(phi1) * sin(phi2))
            out.setLatLon(Math.toDegrees(phi2), CoordinateFormatter.normalizeLon(Math.toDegrees(lambda2)))
            return out
        }
    }
}
