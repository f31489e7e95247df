package sensors

/**
 * A geographical position in WGS84 degrees. Altitude is in metres and NaN when unknown; time is
 * in milliseconds since the epoch and 0 when unknown.
 */
interface GeoPoint3 {
    val latitude: Double
    val longitude: Double
    val altitude: Float get() = Float.NaN
    val time: Long get() = 0L
    val isValid: Boolean get() = true
    val isSnapped: Boolean get() = false
    val index: Int get() = -1

    val lat: Double get() = latitude
    val lon: Double get() = longitude

    fun latitude(): Double = latitude
    fun longitude(): Double = longitude

    /** Planar x is the longitude, y the latitude. */
    fun x(): Double = longitude
    fun y(): Double = latitude

    fun hasElevation(): Boolean = !altitude.isNaN()
    fun elevation(): Double = altitude.toDouble()
    fun hasTime(): Boolean = time > 0L
}
