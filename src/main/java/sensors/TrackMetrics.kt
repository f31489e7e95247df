package sensors

import app.geo.TrackDistance

/**
 * Figures of one or more tracks: points, distance (metres, segments without the gaps between
 * them), duration (seconds of recorded time within the segments) and start time.
 */
class TrackMetrics(private val trackList: List<Track>) {

    constructor(track: Track) : this(listOf(track))

    /** Per segment: index of its first point in the joined point list, its length and duration. */
    class SegmentMetrics(val startIndex: Int, val distance: Double, val duration: Int)

    val segments = ArrayList<SegmentMetrics>()
    var pointCount = 0
        private set
    var distance = 0.0
        private set
    var duration = 0
        private set

    /** Time of the first timed point, 0 if none. */
    var timestamp = 0L
        private set

    init {
        for (track in trackList) {
            for (segment in track.segments) {
                val points = segment.points.orEmpty()
                val length = TrackDistance.totalLength(points)
                val timed = points.filter { it.hasTime() }
                val secs = if (timed.size > 1) ((timed.last().time - timed.first().time) / 1000L).toInt() else 0
                segments.add(SegmentMetrics(pointCount, length, secs))
                pointCount += points.size
                distance += length
                duration += secs
                if (timestamp == 0L && timed.isNotEmpty()) timestamp = timed.first().time
            }
        }
    }

    val segmentStartIndices: List<Int> get() = segments.map { it.startIndex }

    /** All points of the tracks, segment after segment. */
    val points: List<TrackPoint> = trackList.flatMap { t -> t.segments.flatMap { it.points.orEmpty() } }

    val startTime: Long get() = timestamp

    /** Distance before the first point: the metrics start at the first point of what they measure. */
    val startDistance = 0.0

    /** Highest speed (m/s): the recorded ones, else those between timed points of a segment. */
    val maxSpeed: Double = trackList.flatMap { it.segments }.maxOfOrNull { s ->
        val pts = s.points.orEmpty()
        pts.maxOfOrNull { it.speed.toDouble() }?.takeIf { it > 0.0 }
            ?: pts.zipWithNext().filter { (a, b) -> a.hasTime() && b.hasTime() && b.time > a.time }
                .maxOfOrNull { (a, b) -> TrackDistance.totalLength(listOf(a, b)) * 1000.0 / (b.time - a.time) } ?: 0.0
    } ?: 0.0

    /** Average speed (m/s) over the recorded time. */
    val avgSpeed: Double get() = if (duration > 0) distance / duration else 0.0

    fun tracks(): List<Track> = trackList

    fun totalDistance(): Double = distance

    fun totalDuration(): Int = duration

    companion object {
        /** The metrics of the track; the info adds nothing the points don't carry. */
        @JvmStatic
        fun compute(track: Track, @Suppress("UNUSED_PARAMETER") info: TrackInfo?): TrackMetrics = TrackMetrics(track)
    }
}
