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

    fun tracks(): List<Track> = trackList

    fun totalDistance(): Double = distance

    fun totalDuration(): Int = duration

    companion object {
        /** The metrics of the track; the info adds nothing the points don't carry. */
        @JvmStatic
        fun compute(track: Track, @Suppress("UNUSED_PARAMETER") info: TrackInfo?): TrackMetrics = TrackMetrics(track)
    }
}
