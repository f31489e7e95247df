package sensors

/** A track: its info and its segments of points. */
class Track(var info: TrackInfo = TrackInfo(null, null, null)) {

    /** A run of points recorded without a pause. */
    class Segment {
        var name: String? = null
        var points: MutableList<TrackPoint>? = null

        fun add(p: TrackPoint) {
            val list = points ?: ArrayList<TrackPoint>().also { points = it }
            list.add(p)
        }
    }

    val segments = ArrayList<Segment>()

    /** For the recording: true while it is paused (no point recorded after its last segment). */
    var paused = false

    fun isPaused(): Boolean = paused

    val segmentCount: Int get() = segments.size

    val pointCount: Int get() = segments.sumOf { it.points?.size ?: 0 }

    fun addSegment(segment: Segment) {
        segments.add(segment)
    }

    fun getSegment(index: Int): Segment? = segments.getOrNull(index)

    fun hasContent(): Boolean = pointCount > 0

    fun hasPoints(): Boolean = pointCount > 0

    fun hasSegments(): Boolean = segments.isNotEmpty()

    /** The box around all points; null for a track without points. */
    val boundingBox: BoundingBox?
        get() = if (hasPoints()) BoundingBox.fromPoints(segments.flatMap { it.points.orEmpty() }) else null

    fun hasBoundingBox(): Boolean = hasPoints()

    /**
     * Closes a track read from a file: drops segments without points and sets the info's counts,
     * start time and duration (seconds within the segments) from the points.
     */
    fun finish() {
        segments.removeAll { it.points.isNullOrEmpty() }
        info.segmentCount = segmentCount
        info.pointCount = pointCount
        var secs = 0L
        for (s in segments) {
            val timed = s.points.orEmpty().filter { it.hasTime() }
            if (timed.size > 1) secs += (timed.last().time - timed.first().time) / 1000L
            if (info.timestamp == 0L && timed.isNotEmpty()) info.timestamp = timed.first().time
        }
        info.duration = secs.toInt()
    }
}
