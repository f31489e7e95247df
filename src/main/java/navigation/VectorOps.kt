/*
 * Adapts RoutePoint arithmetic to PointReducer's untyped vector interface. Each Any overload casts
 * its arguments to RoutePoint, so any other type throws ClassCastException. squaredDistance
 * squares the calculator's distance, while dot, subtract and scale treat latitude and longitude as
 * plain numbers.
 */
package navigation

import app.geo.DistanceCalculator
import app.geo.PointReducer

class VectorOps : PointReducer.VectorMath {
    private val distanceCalculator: DistanceCalculator = DistanceCalculator()

    override fun squaredDistance(o1: Any, o2: Any): Double {
        return squaredDistance(o1 as RoutePoint, o2 as RoutePoint)
    }

    override fun subtract(o1: Any, o2: Any): Any {
        return subtract(o1 as RoutePoint, o2 as RoutePoint)
    }

    override fun scale(v: Any, d: Double): Any {
        return scale(v as RoutePoint, d)
    }

    override fun dot(o1: Any, o2: Any): Double {
        return dot(o1 as RoutePoint, o2 as RoutePoint)
    }

    fun squaredDistance(o1: RoutePoint, o2: RoutePoint): Double {
        val d = distanceCalculator.distance(o1, o2)
        return d * d
    }

    fun dot(o1: RoutePoint, o2: RoutePoint): Double {
        return (o1.latitude * o2.latitude) + (o1.longitude * o2.longitude)
    }

    fun subtract(o1: RoutePoint, o2: RoutePoint): RoutePoint {
        // The difference always has altitude 0, whereas scale keeps the input altitude.
        return RoutePoint(o1.latitude - o2.latitude, o1.longitude - o2.longitude, 0.0f)
    }

    fun scale(v: RoutePoint, d: Double): RoutePoint {
        return RoutePoint(v.latitude * d, v.longitude * d, v.altitude)
    }
}
