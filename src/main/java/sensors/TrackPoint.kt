package sensors

/**
 * A recorded fix of a track: position, altitude (metres, NaN when unknown), speed (m/s),
 * course (degrees, NaN when unknown), accuracy (metres) and time (ms since the epoch, 0 when
 * unknown).
 */
class TrackPoint @JvmOverloads constructor(
    override var latitude: Double,
    override var longitude: Double,
    override var altitude: Float = Float.NaN,
    var speed: Float = 0f,
    var course: Float = Float.NaN,
    var accuracy: Float = 0f,
    override var time: Long = 0L
) : GeoPoint3 {

    /** Database row id, -1 when not stored. */
    var id: Long = -1L

    fun speed(): Double = speed.toDouble()

    fun hasBearing(): Boolean = !course.isNaN()

    fun bearing(): Double = course.toDouble()

    fun toGeoPoint(): GeoPoint = GeoPoint(latitude, longitude, altitude).also { it.time = time }
}
