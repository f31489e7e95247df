package sensors

/** Start time, recorded time and length of a track, from its [TrackMetrics]. */
class TrackSummary(track: Track) {

    private val metrics = TrackMetrics(track)

    /** Time of the first timed point, 0 if none. */
    fun getStartTime(): Long = metrics.timestamp

    /** Recorded time within the segments, in ms. */
    fun getDuration(): Long = metrics.duration * 1000L

    /** Length of the segments, in metres. */
    fun getDistance(): Double = metrics.distance
}
