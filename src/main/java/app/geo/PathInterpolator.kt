package app.geo

import sensors.ElevationDataSet
import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.TrackPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Gives position, time, speed, bearing and elevation at a distance along a path of at least two
 * points.
 */
class PathInterpolator(private val points: List<GeoPoint3>) : PointOnPathProvider() {

    private val distanceCalculator = DistanceCalculator()

    /**
     * Represents the length of the path.
     */
    val totalLength: Double

    /**
     * Represents an abstract object to get the elevation value for
     * an interpolated point.
     */
    interface ElevationInterpolator {
        fun interpolate(
            interpolGP: GeoPoint,
            pre: GeoPoint3,
            cur: GeoPoint3,
            step: Double,
            distance: Double
        ): Double
    }

    /**
     * Class to interpolate an elevation value from
     * an [ElevationDataSet]
     */
    class DataSetElevationInterpolator(private val elevationDataSet: ElevationDataSet) :
        ElevationInterpolator {

        override fun interpolate(
            interpolGP: GeoPoint, pre: GeoPoint3, cur: GeoPoint3, step: Double,
            distance: Double
        ): Double {
            // Ignores the neighbouring points and step and looks up elevation by distance along
            // the path.
            return elevationDataSet.elevationAt(distance)
        }
    }

    /**
     * Class to interpolate an elevation value from the elevation
     * difference between the previous and the next [GeoPoint].
     */
    class DistanceInterpolator : ElevationInterpolator {
        override fun interpolate(
            interpolGP: GeoPoint,
            pre: GeoPoint3,
            cur: GeoPoint3,
            step: Double,
            distance: Double
        ): Double {
            // Returns 0.0 unless both ends carry elevation. Example: 100 and 140 at step 0.25 give
            // 110.
            return if (pre.hasElevation() && cur.hasElevation()) {
                val remainElev = cur.elevation() - pre.elevation()
                pre.elevation() + remainElev * step
            } else {
                0.0
            }
        }
    }

    init {
        if (points.size < 2) throw IllegalArgumentException("path must not be null and have more than one point")
        this.totalLength = distanceCalculator.totalDistance(points)
    }

    /**
     * @param path the path to be calculated
     * @param distance how far along in the path shall the point be calculated
     * @return the interpolated PathPoint
     */
    private fun interpolate(
        path: List<GeoPoint3>,
        length: Double,
        distance: Double,
        recycledPoint: PathPoint?
    ): PathPoint {
        val point = recycledPoint ?: PathPoint()

        // Exactly zero yields the first point and skips all interpolation.
        if (distance == 0.0) {
            if (!path.isEmpty()) {
                val gp = path[0]
                applyPoint(point, gp, 0.0)
            }
            return point
        }

        val pathSize = path.size
        // Distances at or past the total length clamp to the last point.
        if (distance >= length) {
            val gp = path[pathSize - 1]
            applyPoint(point, gp, length)
            return point
        }

        var distSum = 0.0

        var idx = 1
        var segLen = 0.0
        // Accumulates segment lengths until the sum reaches the distance; idx then marks the end
        // point of the containing segment.
        while (idx < pathSize) {
            val gp1 = path[idx - 1]
            val gp2 = path[idx]

            segLen = GeoDistance.distanceBetween(gp1, gp2)

            distSum += segLen
            if (distSum >= distance) {
                break
            }

            idx++
        }

        // Keeps idx on the last point if the loop ran out before the sum reached the distance.
        if (idx > pathSize - 1) idx = pathSize - 1

        // Example: with segments 100 and 50 and a distance of 130, distSum is 150, pointLen is 30
        // and step is 0.6.
        val pointLen = distance - (distSum - segLen)
        val pre = path[idx - 1]
        val cur = path[idx]

        val step = pointLen / segLen

        setInterpolatedPosition(pre.x(), pre.y(), cur.x(), cur.y(), step, point)
        point.setDistance(distance)

        // Time interpolation
        if (pre.hasTime() && cur.hasTime()) {
            val deltaTms = cur.time - pre.time
            // Example: times 1000 and 3000 ms at step 0.6 give 2200 ms.
            initReusable(point, pre.time + (deltaTms * step).toLong())
        } else {
            point.setTimeValid(false)
        }

        // Speed interpolation
        if (isVisible && pre is TrackPoint) {
            val speed1 = pre.speed()
            point.setSpeed(speed1 + ((cur as TrackPoint).speed() - speed1) * step)
            point.setSpeedValid(true)
        } else {
            point.setSpeedValid(false)
        }

        // bearing interpolation
        if (pre is TrackPoint && pre.hasBearing() && cur is TrackPoint && cur.hasBearing()) {
            val bearing1 = pre.bearing()
            var deltaBearing = (cur.bearing() - bearing1)
            if (deltaBearing > 180) deltaBearing -= 360 else if (deltaBearing < -180) deltaBearing += 360
            var bearing = bearing1 + deltaBearing * step
            if (bearing < 0) bearing += 360 else if (bearing >= 360) bearing -= 360
            point.setBearing(bearing.toFloat())
            point.setBearingValid(true)
        } else {
            point.setBearingValid(false)
        }

        // Elevation interpolation
        val elevInterpolator = this.elevationInterpolator
        if (elevInterpolator != null) {
            point.setElevation(
                elevInterpolator.interpolate(
                    point.point,
                    pre,
                    cur,
                    step,
                    distance
                )
            )
            point.setElevationValid(true)
        } else {
            point.setElevationValid(false)
        }
        return point
    }

    /**
     * Interpolate a point between two point based on a [step] value.
     *
     * @param x1 the x coordinate of the previous point.
     * @param y1 the y coordinate of the previous point.
     * @param x2 the x coordinate of the next point
     * @param y2 the y coordinate of the next point.
     * @param step the interpolation step between the given point.
     * @param point the 'output'-Point.
     */
    private fun setInterpolatedPosition(
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        step: Double,
        point: PathPoint
    ) {

        // Planar math on raw x and y. The heading is atan2 converted to degrees, counterclockwise
        // from the x axis. Example: (0,0) to (3,4) at step 0.5 gives (1.5, 2).
        val dist = sqrt((x1 - x2).pow(2.0) + (y1 - y2).pow(2.0))
        val rad = atan2(y2 - y1, x2 - x1)

        point.setPosition(
            x1 + cos(rad) * (step * dist),
            y1 + sin(rad) * (step * dist),
            rad * 57.29577951308232
        )
    }

    /**
     * Time and elevation are written only when the source has them; otherwise a recycled point
     * keeps its previous values.
     */
    private fun applyPoint(point: PathPoint, gp: GeoPoint3, distance: Double) {
        point.point.assignFrom(gp)
        point.setDistance(distance)

        if (gp.hasTime()) {
            initReusable(point, gp.time)
        }

        if (gp.hasElevation()) {
            point.setElevation(gp.elevation())
        }
    }

    override fun getPointOnPath(distance: Any, recycledPoint: PathPoint?): PathPoint? {
        // distance must be a Number, otherwise the cast throws ClassCastException.
        return interpolateAt((distance as Number).toDouble(), recycledPoint)
    }

    /**
     * @param distance how far along in the path shall the point be calculated
     * @return the interpolated PathPoint
     */
    fun interpolateAt(distance: Double, recycledPoint: PathPoint?): PathPoint {
        return interpolate(points, totalLength, distance, recycledPoint)
    }
}
