package app.geo

import sensors.Track
import sensors.TrackPoint

/** Lengths and points of tracks. */
object TrackDistance {
    /** Length in metres of one run of points. */
    @JvmStatic
    fun totalLength(points: List<TrackPoint>): Double = DistanceCalculator().totalDistance(points)

    /** Length in metres of all segments; the gaps between segments do not count. */
    @JvmStatic
    fun totalDistance(track: Track): Double = track.segments.sumOf { s -> s.points?.let { totalLength(it) } ?: 0.0 }

    /** The points of all segments in order, or null for a track without points. */
    @JvmStatic
    fun pointsOf(track: Track): List<TrackPoint>? {
        val all = track.segments.flatMap { it.points.orEmpty() }
        return all.ifEmpty { null }
    }

    @JvmStatic
    fun trackPoints(track: Track): List<TrackPoint>? = pointsOf(track)
}
