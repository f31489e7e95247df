package sensors

/**
 * A stored track or track folder with its summary: distance (metres), duration (seconds), point
 * and segment counts, start time, and which values its points carry.
 */
class TrackInfo(
    id: Long,
    name: String?,
    activity: String?,
    desc: String?,
    @JvmField var distance: Double,
    @JvmField var duration: Int,
    @JvmField var pointCount: Int,
    @JvmField var segmentCount: Int,
    @JvmField var timestamp: Long
) : WaypointItem(id, name, false) {

    constructor(name: String?, activity: String?, desc: String?) : this(-1L, name, activity, desc, 0.0, 0, 0, 0, 0L)

    /** The start and stop point row ids of one recorded segment. */
    class TrackSegmentInfo(val id: Long, val name: String?, val trackId: Long) {
        var startId = -1L
        var stopId = -1L
    }

    @JvmField var activity: String = activity ?: ""
    @JvmField var description: String? = desc
    @JvmField var parentId = -1L
    @JvmField var globalId = -1L
    @JvmField var isImported = false

    var timed = false
    var hasAltitude = false
    var hasSpeed = false
    var hasCourse = false
    var hasAccuracy = false
    var speedComputed = false

    /** Whether the point attributes were stored as flags (an imported track). */
    fun hasFlags(): Boolean = isImported

    fun hasTime(): Boolean = timed
    fun hasAltitude(): Boolean = hasAltitude
    fun hasSpeed(): Boolean = hasSpeed
    fun hasCourse(): Boolean = hasCourse
    fun hasAccuracy(): Boolean = hasAccuracy
    fun hasElevation(): Boolean = hasAltitude
    fun hasTimestamps(): Boolean = timed
    fun hasDerivedSpeed(): Boolean = speedComputed

    /** Acceleration follows from speeds (recorded or derived) over time. */
    fun hasAcceleration(): Boolean = timed && (hasSpeed || speedComputed)

    fun setTime(value: Boolean) {
        timed = value
    }

    fun setAltitude(value: Boolean) {
        hasAltitude = value
    }

    fun setSpeed(value: Boolean) {
        hasSpeed = value
    }

    fun setCourse(value: Boolean) {
        hasCourse = value
    }

    fun setAccuracy(value: Boolean) {
        hasAccuracy = value
    }

    fun setTrackId(trackId: Long) {
        id = trackId
    }

    /** A recorded (not imported) track. */
    fun isRecorded(): Boolean = !isImported
}
