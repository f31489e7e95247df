package app.geo

import sensors.GeoPoint
import sensors.GeoPoint3

/**
 * Thins out a polyline with the Douglas-Peucker rule: a point is kept when its squared distance
 * from the chord of the part it belongs to is above the tolerance (a tolerance of 10000 keeps
 * points farther than 100 m). Squared distances come from the [VectorMath].
 * [prototype] only fixes the point type of the lists.
 */
class PointReducer<T>(private val math: VectorMath, @Suppress("unused") private val prototype: T) {

    /** Vector operations on the points; difference vectors are points, too. */
    interface VectorMath {
        fun squaredDistance(o1: Any, o2: Any): Double
        fun subtract(o1: Any, o2: Any): Any
        fun scale(v: Any, d: Double): Any
        fun dot(o1: Any, o2: Any): Double
    }

    /** Vector operations on [GeoPoint3]s: metric distances, planar degree differences. */
    open class GeoVectorMath : VectorMath {
        private val calculator = DistanceCalculator()

        override fun squaredDistance(o1: Any, o2: Any): Double {
            val d = calculator.distance(o1 as GeoPoint3, o2 as GeoPoint3)
            return d * d
        }

        override fun subtract(o1: Any, o2: Any): Any {
            val a = o1 as GeoPoint3
            val b = o2 as GeoPoint3
            return GeoPoint(a.latitude - b.latitude, a.longitude - b.longitude)
        }

        override fun scale(v: Any, d: Double): Any {
            val a = v as GeoPoint3
            return GeoPoint(a.latitude * d, a.longitude * d)
        }

        override fun dot(o1: Any, o2: Any): Double {
            val a = o1 as GeoPoint3
            val b = o2 as GeoPoint3
            return a.latitude * b.latitude + a.longitude * b.longitude
        }
    }

    object Strategy {
        class Default : GeoVectorMath()
    }

    object Algorithm {
        class Perpendicular : GeoVectorMath()
    }

    object Mode {
        class Default : GeoVectorMath()
    }

    /**
     * Returns the kept points in their order; the first and last point are always kept. Lists of
     * fewer than three points come back as they are.
     */
    fun reduce(tolerance: Float, points: List<T>): List<T> {
        if (points.size < 3) return ArrayList(points)
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.size - 1] = true
        val stack = ArrayDeque<IntArray>()
        stack.addLast(intArrayOf(0, points.size - 1))
        val tol = tolerance.toDouble()
        while (stack.isNotEmpty()) {
            val (first, last) = stack.removeLast()
            var maxDist = -1.0
            var maxIdx = -1
            for (i in first + 1 until last) {
                val d = distanceToSegment(points[i]!!, points[first]!!, points[last]!!)
                if (d > maxDist) {
                    maxDist = d
                    maxIdx = i
                }
            }
            if (maxIdx >= 0 && maxDist > tol) {
                keep[maxIdx] = true
                stack.addLast(intArrayOf(first, maxIdx))
                stack.addLast(intArrayOf(maxIdx, last))
            }
        }
        val result = ArrayList<T>()
        for (i in points.indices) {
            if (keep[i]) result.add(points[i])
        }
        return result
    }

    /** Squared distance of p from the segment a-b, derived from the squared distances between p, a and b. */
    private fun distanceToSegment(p: Any, a: Any, b: Any): Double {
        val ab = math.squaredDistance(a, b)
        val pa = math.squaredDistance(p, a)
        if (ab <= 0.0) return pa
        val pb = math.squaredDistance(p, b)
        val t = (pa + ab - pb) / (2.0 * ab)
        if (t <= 0.0) return pa
        if (t >= 1.0) return pb
        return maxOf(0.0, pa - t * t * ab)
    }
}
