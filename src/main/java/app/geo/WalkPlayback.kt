package app.geo

import android.content.Context
import sensors.TrackInfo
import sensors.TrackPoint

/**
 * Replays a timed track: for a time between [startTime] and [endTime] it gives the position on the
 * track, interpolated between the two points around that time, with the distance covered, the
 * speed (recorded or derived) and the acceleration there.
 */
class WalkPlayback(points: List<TrackPoint>, @Suppress("UNUSED_PARAMETER") ctx: Context, private val info: TrackInfo) {

    private val timed = points.filter { it.time > 0L }
    private val distances = DoubleArray(timed.size)
    private val speeds = DoubleArray(timed.size)

    val startTime: Long = timed.firstOrNull()?.time ?: 0L
    val endTime: Long = timed.lastOrNull()?.time ?: 0L
    val duration: Long get() = endTime - startTime

    init {
        val calc = DistanceCalculator()
        for (i in 1 until timed.size) {
            val a = timed[i - 1]
            val b = timed[i]
            val d = calc.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, false)
            distances[i] = distances[i - 1] + d
            val dt = (b.time - a.time) / 1000.0
            // Recorded speed where the track has it, else the speed over the leg before the point.
            speeds[i] = if (info.hasSpeed()) b.speed.toDouble() else if (dt > 0) d / dt else speeds[i - 1]
        }
        if (timed.isNotEmpty()) speeds[0] = if (info.hasSpeed()) timed[0].speed.toDouble() else speeds.getOrElse(1) { 0.0 }
    }

    /** Fills [out] with the state of the walk at [time] (clamped to the track's time span). */
    fun getPointAtTime(time: Long, out: PathPoint) {
        if (timed.isEmpty()) {
            out.setValid(false)
            return
        }
        val t = time.coerceIn(startTime, endTime)
        var hi = timed.indexOfFirst { it.time >= t }.coerceAtLeast(0)
        if (hi == 0) hi = minOf(1, timed.size - 1)
        val lo = maxOf(hi - 1, 0)
        val a = timed[lo]
        val b = timed[hi]
        val span = (b.time - a.time).toDouble()
        val f = if (span > 0) (t - a.time) / span else 0.0
        out.point.setLatLon(a.latitude + (b.latitude - a.latitude) * f, a.longitude + (b.longitude - a.longitude) * f)
        out.setTimestamp(t)
        out.setValid(true)
        out.setDistance(distances[lo] + (distances[hi] - distances[lo]) * f)
        val speed = speeds[lo] + (speeds[hi] - speeds[lo]) * f
        out.setSpeed(speed)
        out.setSpeedValid(true)
        out.setAcceleration(if (span > 0) (speeds[hi] - speeds[lo]) / (span / 1000.0) else 0.0)
        val hasEle = !a.altitude.isNaN() && !b.altitude.isNaN()
        out.setElevationValid(hasEle)
        if (hasEle) out.setElevation(a.altitude + (b.altitude - a.altitude) * f)
    }
}
