package sensors

import android.os.Parcel
import android.os.Parcelable

/**
 * A latitude/longitude box in degrees, given as north, east, south, west. A box that has not
 * been extended by any point is empty (north below south).
 */
class BoundingBox(
    var north: Double,
    var east: Double,
    var south: Double,
    var west: Double
) : Parcelable {

    constructor() : this(-90.0, -180.0, 90.0, 180.0)

    constructor(other: BoundingBox) : this(other.north, other.east, other.south, other.west)

    val isEmpty: Boolean get() = north < south || east < west

    /** Extent in degrees of longitude and latitude. */
    val width: Double get() = if (isEmpty) 0.0 else east - west
    val height: Double get() = if (isEmpty) 0.0 else north - south

    operator fun set(north: Double, east: Double, south: Double, west: Double) {
        this.north = north
        this.east = east
        this.south = south
        this.west = west
    }

    fun set(other: BoundingBox) = set(other.north, other.east, other.south, other.west)

    /**
     * Keeps the box within the world (latitudes ±90, longitudes ±180): a viewport filled from a
     * zoomed-out or turned map reaches past them.
     */
    fun clampToWorld() = set(north.coerceAtMost(90.0), east.coerceAtMost(180.0), south.coerceAtLeast(-90.0), west.coerceAtLeast(-180.0))

    fun contains(lat: Double, lon: Double): Boolean =
        lat in south..north && lon in west..east

    fun contains(p: GeoPoint3): Boolean = contains(p.latitude, p.longitude)

    fun contains(other: BoundingBox): Boolean =
        !other.isEmpty && contains(other.north, other.east) && contains(other.south, other.west)

    fun intersects(other: BoundingBox): Boolean =
        !isEmpty && !other.isEmpty &&
            other.south <= north && other.north >= south && other.west <= east && other.east >= west

    /** Grows this box so that it holds the given point. */
    fun extend(lat: Double, lon: Double): BoundingBox {
        if (lat > north) north = lat
        if (lat < south) south = lat
        if (lon > east) east = lon
        if (lon < west) west = lon
        return this
    }

    fun extend(p: GeoPoint3): BoundingBox = extend(p.latitude, p.longitude)

    /** Grows this box to the union of both boxes; a null or empty box changes nothing. */
    fun extend(other: BoundingBox?): BoundingBox {
        if (other == null || other.isEmpty) return this
        extend(other.north, other.east)
        extend(other.south, other.west)
        return this
    }

    fun extendWith(other: BoundingBox?): BoundingBox = extend(other)

    fun union(other: BoundingBox?): BoundingBox = BoundingBox(this).extend(other)

    fun centerPoint(): GeoPoint = GeoPoint((north + south) / 2.0, (east + west) / 2.0)

    fun getCenter(): GeoPoint = centerPoint()

    /** The north-west corner. */
    fun getCornerPoint(): GeoPoint = GeoPoint(north, west)

    fun getNorthWest(reuse: GeoPoint): GeoPoint = reuse.apply { setLatLon(north, west) }
    fun getNorthEast(reuse: GeoPoint): GeoPoint = reuse.apply { setLatLon(north, east) }
    fun getSouthWest(reuse: GeoPoint): GeoPoint = reuse.apply { setLatLon(south, west) }
    fun getSouthEast(reuse: GeoPoint): GeoPoint = reuse.apply { setLatLon(south, east) }

    fun fillNorthWest(reuse: GeoPoint) {
        getNorthWest(reuse)
    }

    fun fillSouthEast(reuse: GeoPoint) {
        getSouthEast(reuse)
    }

    fun isSameAs(other: BoundingBox?): Boolean =
        other != null && north == other.north && east == other.east && south == other.south && west == other.west

    /** "north,east,south,west", read back by [parse]. */
    fun toDbString(): String = "$north,$east,$south,$west"

    override fun equals(other: Any?): Boolean = other is BoundingBox && isSameAs(other)

    override fun hashCode(): Int = toDbString().hashCode()

    override fun toString(): String = "BoundingBox[N=$north, E=$east, S=$south, W=$west]"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(north)
        dest.writeDouble(east)
        dest.writeDouble(south)
        dest.writeDouble(west)
    }

    companion object {
        /** The area a web-mercator map shows. */
        const val MAX_LAT = 85.05112878

        @JvmField
        val CREATOR: Parcelable.Creator<BoundingBox> = object : Parcelable.Creator<BoundingBox> {
            override fun createFromParcel(source: Parcel): BoundingBox =
                BoundingBox(source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble())

            override fun newArray(size: Int): Array<BoundingBox?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun world(): BoundingBox = BoundingBox(MAX_LAT, 180.0, -MAX_LAT, -180.0)

        @JvmStatic
        fun createDefault(): BoundingBox = world()

        @JvmStatic
        fun defaultBox(): BoundingBox = world()

        @JvmStatic
        fun getDefault(): BoundingBox = world()

        @JvmStatic
        fun createEmpty(): BoundingBox = BoundingBox()

        /** The smallest box holding all points; empty for an empty list. */
        @JvmStatic
        fun fromPoints(points: Iterable<GeoPoint3>): BoundingBox {
            val box = BoundingBox()
            for (p in points) box.extend(p)
            return box
        }

        @JvmStatic
        fun fromSearchResults(results: Iterable<app.geocode.SearchResult>): BoundingBox {
            val box = BoundingBox()
            for (r in results) box.extend(r.lat, r.lon)
            return box
        }

        /** Reads "north,east,south,west" as written by [toDbString]. */
        @JvmStatic
        fun parse(s: String): BoundingBox {
            val parts = s.split(',', ';', ' ').filter { it.isNotBlank() }.map { it.trim().toDouble() }
            require(parts.size == 4) { "not a bounding box: $s" }
            return BoundingBox(parts[0], parts[1], parts[2], parts[3])
        }
    }
}
