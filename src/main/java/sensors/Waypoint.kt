/*
 * Holds a stored point of interest: its position, altitude and time, its text, icon, folder and
 * cloud ids, and six display flags, on top of the id, name, folder flag and extras of
 * WaypointItem. Many members are aliases that read or write one of these fields. A waypoint can be
 * turned into an Android Location or a new GeoPoint built from itself. It is Parcelable:
 * writeToParcel and CREATOR must handle the same fields in the same order, with seven booleans
 * packed into one int.
 */
package sensors

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

/**
 * A stored point of interest: name, description, position, time, icon and flags, plus the extra
 * values of [WaypointItem]. The extra "dist" holds the distance to a reference point.
 */
class Waypoint(
    name: String?,
    override var latitude: Double,
    override var longitude: Double,
    override var time: Long
) : WaypointItem(-1L, name, false), GeoPoint3, Parcelable {

    /**
     * The name stays null, and the Double altitude is narrowed to the Float field.
     */
    constructor(latitude: Double, longitude: Double, altitude: Double, time: Long, iconId: Int) :
        this(null, latitude, longitude, time) {
        this.altitude = altitude.toFloat()
        this.iconId = iconId
    }

    /** Altitude in metres, NaN when unknown. */
    override var altitude: Float = Float.NaN

    @JvmField var description: String? = null
    @JvmField var iconId: Int = 0
    @JvmField var parentId: Long = -1L
    @JvmField var cloudId: Long = -1L
    @JvmField var zoom: Int = -1
    @JvmField var type: Int = 0
    @JvmField var isPinned: Boolean = false
    @JvmField var isFavourite: Boolean = false
    @JvmField var isMarker: Boolean = false
    @JvmField var isTrack: Boolean = false
    @JvmField var isCourse: Boolean = false
    @JvmField var hasPhoto: Boolean = false

    /**
     * desc, note and snippet() all read description, and setting desc writes description.
     */
    var desc: String?
        get() = description
        set(value) {
            description = value
        }

    val note: String? get() = description

    val label: String? get() = name

    /**
     * mapIconId, iconType, iconKey() and setIconId() all read or write the one iconId field.
     */
    var mapIconId: Int
        get() = iconId
        set(value) {
            iconId = value
        }

    val iconType: Int get() = iconId

    fun iconKey(): Int = iconId

    fun setIconId(id: Int) {
        iconId = id
    }

    fun setFolderId(id: Long) {
        parentId = id
    }

    fun snippet(): String? = description

    /** Whether the waypoint is pinned to the map. */
    fun pinned(): Boolean = isPinned

    /**
     * NaN is the marker for an unknown altitude, so toLocation leaves the Location's altitude
     * unset in that case.
     */
    fun hasAltitude(): Boolean = !altitude.isNaN()

    fun altitude(): Double = altitude.toDouble()

    val elevation: Double get() = altitude.toDouble()

    /**
     * This is true as soon as the key was put, even with a null or non-Number value, and distance
     * then gives 0.0.
     */
    val hasDistance: Boolean get() = hasExtra("dist")

    /** The distance in metres stored in the extra "dist", or 0. */
    val distance: Double get() = (getExtra("dist") as? Number)?.toDouble() ?: 0.0

    @get:JvmName("geoPointCopy")
    val geoPoint: GeoPoint get() = GeoPoint(this)

    @get:JvmName("positionCopy")
    val position: GeoPoint get() = GeoPoint(this)

    fun position(): GeoPoint = GeoPoint(this)

    fun geoPoint(): GeoPoint = GeoPoint(this)

    fun name(): String = name ?: ""

    /** The same stored waypoint (same id), or, for unstored ones, the same name at the same place. */
    fun isSameAs(other: Waypoint): Boolean =
        if (id != -1L || other.id != -1L) id == other.id
        else name == other.name && latitude == other.latitude && longitude == other.longitude

    fun getPosition(): GeoPoint = GeoPoint(this)

    fun setPosition(lat: Double, lon: Double) {
        latitude = lat
        longitude = lon
    }

    val location: Location get() = toLocation()

    /**
     * The time is copied even when it is 0.
     */
    fun toLocation(): Location = Location("waypoint").also {
        it.latitude = latitude
        it.longitude = longitude
        if (hasAltitude()) it.altitude = altitude.toDouble()
        it.time = time
    }

    /** Decimal degrees "lat, lon". */
    val coordinates: String
        get() = app.geo.CoordinateFormatter.format(latitude) + ", " + app.geo.CoordinateFormatter.format(longitude)

    override fun describeContents(): Int = 0

    /**
     * CREATOR reads these values back positionally, so any field added here must be read at the
     * same position there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeFloat(altitude)
        dest.writeLong(time)
        dest.writeString(description)
        dest.writeInt(iconId)
        dest.writeLong(parentId)
        dest.writeLong(cloudId)
        dest.writeInt(zoom)
        dest.writeInt(type)
        // Bit values are pinned 1, favourite 2, marker 4, track 8, course 16, photo 32 and folder
        // 64; a pinned marker writes 5.
        val flags2 = (if (isPinned) 1 else 0) or (if (isFavourite) 2 else 0) or (if (isMarker) 4 else 0) or
            (if (isTrack) 8 else 0) or (if (isCourse) 16 else 0) or (if (hasPhoto) 32 else 0) or (if (isFolder) 64 else 0)
        dest.writeInt(flags2)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Waypoint> = object : Parcelable.Creator<Waypoint> {
            override fun createFromParcel(source: Parcel): Waypoint {
                val id = source.readLong()
                val name = source.readString()
                // The arguments are read left to right, latitude before longitude as written. Time
                // is set to 0 here and read later, because it was written after altitude.
                val wp = Waypoint(name, source.readDouble(), source.readDouble(), 0L)
                wp.id = id
                wp.altitude = source.readFloat()
                wp.time = source.readLong()
                wp.description = source.readString()
                wp.iconId = source.readInt()
                wp.parentId = source.readLong()
                wp.cloudId = source.readLong()
                wp.zoom = source.readInt()
                wp.type = source.readInt()
                val f = source.readInt()
                // This reads as (f and 1) != 0; f = 5 sets isPinned and isMarker and clears the
                // rest.
                wp.isPinned = f and 1 != 0
                wp.isFavourite = f and 2 != 0
                wp.isMarker = f and 4 != 0
                wp.isTrack = f and 8 != 0
                wp.isCourse = f and 16 != 0
                wp.hasPhoto = f and 32 != 0
                wp.isFolder = f and 64 != 0
                return wp
            }

            override fun newArray(size: Int): Array<Waypoint?> = arrayOfNulls(size)
        }
    }
}
