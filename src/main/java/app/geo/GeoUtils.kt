package app.geo

import java.util.Locale
import kotlin.math.max
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.GeoPoint3

/** Small geographic helpers: path lengths, coordinate text, fitting zoom, leg crossings. */
class GeoUtils {

    object CoordinateFormatter {
        /** Degrees with up to seven decimals and a dot. */
        @JvmStatic
        fun format(degrees: Double): String = app.geo.CoordinateFormatter.format(degrees)

        /** The zoom level that fits the box into width x height pixels, within minZoom..maxZoom. */
        @JvmStatic
        fun zoomLevelToFit(box: BoundingBox, width: Int, height: Int, minZoom: Int, maxZoom: Int, tileSize: Int): Int =
            max(minZoom, CoordinateFormats.calcZoom(box, width, height, 1f, maxZoom, tileSize))

        /**
         * Crossing of the legs a1-a2 and b1-b2 in the latitude/longitude plane, written into out.
         * With asLines the legs count as endless lines. False for parallel legs or no crossing.
         */
        @JvmStatic
        fun getIntersection(a1: GeoPoint3, a2: GeoPoint3, b1: GeoPoint3, b2: GeoPoint3, asLines: Boolean, out: GeoPoint): Boolean {
            val rx = a2.longitude - a1.longitude
            val ry = a2.latitude - a1.latitude
            val sx = b2.longitude - b1.longitude
            val sy = b2.latitude - b1.latitude
            val denom = rx * sy - ry * sx
            if (denom == 0.0) return false
            val qx = b1.longitude - a1.longitude
            val qy = b1.latitude - a1.latitude
            val t = (qx * sy - qy * sx) / denom
            val u = (qx * ry - qy * rx) / denom
            if (!asLines && (t < 0.0 || t > 1.0 || u < 0.0 || u > 1.0)) return false
            out.setLatLon(a1.latitude + t * ry, a1.longitude + t * rx)
            return true
        }

        /** Great-circle distance in metres. */
        @JvmStatic
        fun distance(a: GeoPoint3, b: GeoPoint3): Double = GeoDistance.distanceBetween(a, b)

        /**
         * Writes into [out] the point [d] metres along [path], whose length is [length]: within a
         * leg the point lies between its ends in proportion; from [length] on it is the last point.
         * [out] may be one of the path's points.
         */
        @JvmStatic
        fun getPointAtDistance(path: List<GeoPoint3>, length: Double, d: Double, out: GeoPoint) {
            if (path.isEmpty()) return
            var rest = d.coerceAtLeast(0.0)
            if (rest < length) {
                for (i in 0 until path.size - 1) {
                    val a = path[i]
                    val b = path[i + 1]
                    val leg = distance(a, b)
                    if (rest <= leg && leg > 0.0) {
                        val f = rest / leg
                        out.setLatLon(a.latitude + f * (b.latitude - a.latitude), a.longitude + f * (b.longitude - a.longitude))
                        return
                    }
                    rest -= leg
                }
            }
            val last = path[path.size - 1]
            out.setLatLon(last.latitude, last.longitude)
        }
    }

    companion object {
        @JvmField
        val formatter = CoordinateFormatter

        /** Degrees with six decimals and a dot, e.g. "50.110900". */
        @JvmStatic
        fun formatDecimal(degrees: Double): String = String.format(Locale.US, "%.6f", degrees)

        /** Great-circle distance in metres. */
        @JvmStatic
        fun distance(a: GeoPoint3, b: GeoPoint3): Double = GeoDistance.distanceBetween(a, b)

        /** Length of the path in metres. */
        @JvmStatic
        fun routeLength(points: List<GeoPoint3>): Double = DistanceCalculator().totalDistance(points)

        @JvmStatic
        fun calcPathLength(points: List<GeoPoint3>): Double = routeLength(points)
    }

    /** True when the box around the leg a-b overlaps [bounds], so some of the leg may be on screen. */
    fun isWithinBounds(a: GeoPoint3, b: GeoPoint3, bounds: BoundingBox): Boolean =
        minOf(a.latitude, b.latitude) <= bounds.north && maxOf(a.latitude, b.latitude) >= bounds.south &&
            minOf(a.longitude, b.longitude) <= bounds.east && maxOf(a.longitude, b.longitude) >= bounds.west
}
