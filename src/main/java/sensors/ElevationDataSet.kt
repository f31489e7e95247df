package sensors

import app.geo.DistanceCalculator
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * The elevation profile of a path: for each point with an altitude, its distance along the path
 * (metres) and its elevation (metres), with the figures derived from them.
 */
class ElevationDataSet {

    /** Told when a profile has been computed. */
    interface ElevationDataListener {
        fun onLoadStarted() {}
        fun onLoaded(elevationDataSet: ElevationDataSet) = onDataLoaded(elevationDataSet)
        fun onDataLoaded(elevationDataSet: ElevationDataSet) {}
        fun onNoData() {}
    }

    class ElevationPoint(val distance: Float, val elevation: Float) {
        fun distance(): Float = distance
        fun elevation(): Float = elevation
    }

    val points = ArrayList<ElevationPoint>()

    private var loaded = false
    private var totalDistance = 0.0

    /** Where the elevations come from (a source code of the store). */
    var source = 0
        private set

    val minElevation: Double get() = points.minOfOrNull { it.elevation.toDouble() } ?: 0.0
    val maxElevation: Double get() = points.maxOfOrNull { it.elevation.toDouble() } ?: 0.0

    /** The x extent of the profile, i.e. the total distance in metres. */
    val profileLength: Double get() = totalDistance

    val elevationGain: Double get() = gain()
    val elevationLoss: Double get() = loss()

    fun setElevationSource(source: Int) {
        this.source = source
    }

    /**
     * Computes the profile of the path; points without altitude are skipped but count for the
     * distance. Calls onLoaded when points with altitude exist, else onNoData. Returns this.
     */
    fun load(path: List<GeoPoint3>, listener: ElevationDataListener?): ElevationDataSet {
        listener?.onLoadStarted()
        setPoints(path, null)
        if (hasData()) listener?.onLoaded(this) else listener?.onNoData()
        return this
    }

    /**
     * Computes the profile; [segmentStarts] are the indices where a new segment begins, the gap
     * before them is not counted as distance.
     */
    fun setPoints(path: List<GeoPoint3>, segmentStarts: Collection<Int>?) {
        points.clear()
        val calc = DistanceCalculator()
        var dist = 0.0
        for (i in path.indices) {
            val p = path[i]
            if (i > 0 && (segmentStarts == null || i !in segmentStarts)) {
                dist += calc.distance(path[i - 1], p)
            }
            if (p.hasElevation()) {
                points.add(ElevationPoint(dist.toFloat(), p.altitude))
            }
        }
        totalDistance = dist
        loaded = true
    }

    fun hasData(): Boolean = points.isNotEmpty()

    /** Where the heights come from: 1 the track's own points, 2 the elevation service, 3 the GPS. */
    fun getDataSourceName(@Suppress("UNUSED_PARAMETER") ctx: android.content.Context): String = when (source) {
        2 -> "Elevation service"
        3 -> "GPS"
        else -> "Track file"
    }

    fun isLoaded(): Boolean = loaded

    fun totalDistance(): Double = totalDistance

    fun minAltitude(): Double = minElevation

    fun maxAltitude(): Double = maxElevation

    /** Sum of all climbs in metres. */
    fun gain(): Double {
        var sum = 0.0
        for (i in 1 until points.size) {
            val d = points[i].elevation - points[i - 1].elevation
            if (d > 0) sum += d
        }
        return sum
    }

    /** Sum of all descents in metres, as a positive number. */
    fun loss(): Double {
        var sum = 0.0
        for (i in 1 until points.size) {
            val d = points[i].elevation - points[i - 1].elevation
            if (d < 0) sum -= d
        }
        return sum
    }

    /** Linear interpolation of the elevation at a distance, clamped to the ends; 0 without data. */
    fun elevationAt(distance: Double): Double {
        if (points.isEmpty()) return 0.0
        if (distance <= points.first().distance) return points.first().elevation.toDouble()
        if (distance >= points.last().distance) return points.last().elevation.toDouble()
        var lo = 0
        var hi = points.size - 1
        while (hi - lo > 1) {
            val mid = (lo + hi) / 2
            if (points[mid].distance <= distance) lo = mid else hi = mid
        }
        val a = points[lo]
        val b = points[hi]
        val span = (b.distance - a.distance).toDouble()
        if (span <= 0.0) return a.elevation.toDouble()
        return a.elevation + (b.elevation - a.elevation) * ((distance - a.distance) / span)
    }

    /** Distances of vertical grid lines at a 1-2-5 step giving at most about ten lines. */
    fun gridDistances(): DoubleArray {
        if (totalDistance <= 0.0) return DoubleArray(0)
        val raw = totalDistance / 10.0
        val mag = 10.0.pow(floor(log10(raw)))
        val step = when {
            raw / mag <= 1.0 -> mag
            raw / mag <= 2.0 -> 2 * mag
            raw / mag <= 5.0 -> 5 * mag
            else -> 10 * mag
        }
        val n = floor(totalDistance / step).toInt()
        return DoubleArray(n) { (it + 1) * step }
    }
}
