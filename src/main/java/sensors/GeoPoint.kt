/*
 * Holds a mutable point that implements GeoPoint3, so it can be passed wherever a position is
 * read. The copy methods carry position, altitude, time and, between GeoPoints, the attribute map.
 * Parcelling writes the fields in a fixed order and the CREATOR reads them back in that order.
 * Equality, hashing and ordering look only at latitude and longitude.
 */
package sensors

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

/**
 * A mutable geographical point with optional altitude, time and named attributes (such as
 * "label" or "name").
 */
open class GeoPoint @JvmOverloads constructor(
    override var latitude: Double = 0.0,
    override var longitude: Double = 0.0,
    override var altitude: Float = Float.NaN
) : GeoPoint3, Parcelable, Comparable<GeoPoint> {

    override var time: Long = 0L

    /**
     * Created by the first setAttribute. While it is null, every getter reports the key as absent.
     */
    private var attributes: HashMap<String, Any?>? = null

    /**
     * The primary constructor sets only position and altitude. copyFrom then adds the time and,
     * from another GeoPoint, its attributes.
     */
    constructor(other: GeoPoint3) : this(other.latitude, other.longitude, other.altitude) {
        copyFrom(other)
    }

    val name: String?
        get() = getStringAttribute("name")

    val label: String?
        get() = getStringAttribute("label")

    fun setLatLon(lat: Double, lon: Double) {
        latitude = lat
        longitude = lon
    }

    fun setCoordinates(lat: Double, lon: Double) = setLatLon(lat, lon)

    /** Brings the longitude into -180..180 and the latitude into -90..90. */
    fun normalize() = setLatLon(latitude.coerceIn(-90.0, 90.0), ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0)

    fun setPosition(lat: Double, lon: Double) = setLatLon(lat, lon)

    fun setPosition(other: GeoPoint3) = setLatLon(other.latitude, other.longitude)

    /** Copies position, altitude, time and (from another GeoPoint) the attributes. */
    fun copyFrom(other: GeoPoint3): GeoPoint {
        latitude = other.latitude
        longitude = other.longitude
        altitude = other.altitude
        time = other.time
        // A non-GeoPoint source leaves this point's attributes unchanged. The identity check stops
        // a self-copy from replacing the map.
        if (other is GeoPoint && other !== this) {
            // Gives this point its own map, so later setAttribute calls on either point do not
            // reach the other. The values themselves are shared.
            attributes = other.attributes?.let { HashMap(it) }
        }
        return this
    }

    fun setFrom(other: GeoPoint3) = copyFrom(other)

    fun assignFrom(other: GeoPoint3) = copyFrom(other)

    fun getAttribute(key: String): Any? = attributes?.get(key)

    /**
     * Returns null both for a missing key and for a key stored with null. Any other value comes
     * back through its toString.
     */
    fun getStringAttribute(key: String): String? = attributes?.get(key)?.toString()

    /**
     * True even when the key was stored with a null value.
     */
    fun hasAttribute(key: String): Boolean = attributes?.containsKey(key) == true

    fun setAttribute(key: String, value: Any?) {
        val map = attributes ?: HashMap<String, Any?>().also { attributes = it }
        map[key] = value
    }

    fun putExtra(key: String, value: Any?) = setAttribute(key, value)

    fun setProperty(key: String, value: Any?) = setAttribute(key, value)

    fun toLocation(): Location = Location("").also {
        it.latitude = latitude
        it.longitude = longitude
        // A NaN altitude leaves the Location without an altitude, and a time of 0 leaves its time
        // unset.
        if (!altitude.isNaN()) it.altitude = altitude.toDouble()
        if (time > 0L) it.time = time
    }

    /**
     * Altitude, time and attributes are ignored, so two fixes at the same spot are equal. hashCode
     * and compareTo use the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeoPoint) return false
        return latitude == other.latitude && longitude == other.longitude
    }

    /** The natural order: south to north, then west to east. */
    override fun compareTo(other: GeoPoint): Int =
        compareValuesBy(this, other, { it.latitude }, { it.longitude })

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "$latitude,$longitude"

    override fun describeContents(): Int = 0

    /**
     * readFromParcel reads in exactly this order, so both methods must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeFloat(altitude)
        dest.writeLong(time)
        // Only string attributes travel in a parcel.
        val strings = attributes?.filterValues { it is String }.orEmpty()
        dest.writeInt(strings.size)
        for ((k, v) in strings) {
            dest.writeString(k)
            dest.writeString(v as String)
        }
    }

    protected fun readFromParcel(parcel: Parcel) {
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        altitude = parcel.readFloat()
        time = parcel.readLong()
        // The number of key/value string pairs written after the time.
        val n = parcel.readInt()
        for (i in 0 until n) {
            setAttribute(parcel.readString()!!, parcel.readString())
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GeoPoint> = object : Parcelable.Creator<GeoPoint> {
            override fun createFromParcel(source: Parcel): GeoPoint = GeoPoint().apply { readFromParcel(source) }
            override fun newArray(size: Int): Array<GeoPoint?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun fromLocation(loc: Location): GeoPoint = GeoPoint(loc.latitude, loc.longitude).also {
            if (loc.hasAltitude()) it.altitude = loc.altitude.toFloat()
            it.time = loc.time
        }

        /** Micro-degrees (degrees * 1E6, as stored in preferences) to degrees. */
        @JvmStatic
        fun microToDegrees(micro: Int): Double = micro / 1E6

        @JvmStatic
        fun intToCoord(micro: Int): Double = microToDegrees(micro)

        /**
         * Rounds rather than truncates: 13.404954 gives 13404954, and microToDegrees turns that
         * back into 13.404954.
         */
        @JvmStatic
        fun toMicroDegrees(degrees: Double): Int = Math.round(degrees * 1E6).toInt()
    }
}
