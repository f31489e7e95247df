package app.geocode

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

/**
 * One place found by a search provider: where it is, its name and description, the category it
 * is listed under, and what the list shows with it (label, distance, details, attributes).
 * An extra slot holds the id of a stored item; its number is the item type (1: waypoint).
 */
open class SearchResult @JvmOverloads constructor(
    val provider: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val description: String? = null
) : Parcelable {

    var category: String = ""
    var label: String? = name
    var details: String? = null
    var displayName: String? = name
    var altitude: Double = 0.0
    /** 0 while the result can still be added to the favourites. */
    var status: Int = 0
    val attributes = HashMap<String, String>()
    private val extras = LinkedHashMap<Int, Any?>()
    private var index = 0

    /** Distance in metres to the location the search was made from; negative when unknown. */
    var distance: Float = -1f
    val hasDistance: Boolean get() = distance >= 0f

    val latitude: Double get() = lat
    val longitude: Double get() = lon

    val location: Location
        get() = Location(provider).also {
            it.latitude = lat
            it.longitude = lon
        }

    /** The item type given by the extra slot in use, 0 for none. */
    val type: Int get() = extras.keys.firstOrNull() ?: 0

    /** The id in the extra slot of [type], -1 for none. */
    val id: Long get() = (extras[type] as? Number)?.toLong() ?: -1L

    @JvmName("putCategory")
    fun setCategory(category: String) {
        this.category = category
    }

    fun setExtra(slot: Int, value: Any?) {
        extras[slot] = value
    }

    fun getExtra(slot: Int): Any? = extras[slot]

    fun setIndex(i: Int) {
        index = i
    }

    fun getIndex(): Int = index

    override fun equals(other: Any?): Boolean =
        other is SearchResult && other.provider == provider && other.name == name && other.lat == lat && other.lon == lon

    override fun hashCode(): Int = ((provider.hashCode() * 31 + name.hashCode()) * 31 + lat.hashCode()) * 31 + lon.hashCode()

    override fun toString(): String = label ?: name

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(provider)
        dest.writeString(name)
        dest.writeDouble(lat)
        dest.writeDouble(lon)
        dest.writeString(description)
        dest.writeString(category)
        dest.writeString(label)
        dest.writeString(details)
        dest.writeFloat(distance)
        dest.writeInt(type)
        dest.writeLong(id)
        dest.writeSerializable(attributes)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchResult> = object : Parcelable.Creator<SearchResult> {
            override fun createFromParcel(source: Parcel): SearchResult {
                val r = SearchResult(source.readString()!!, source.readString()!!, source.readDouble(), source.readDouble(), source.readString())
                r.category = source.readString() ?: ""
                r.label = source.readString()
                r.details = source.readString()
                r.distance = source.readFloat()
                val type = source.readInt()
                val id = source.readLong()
                if (type != 0) r.setExtra(type, id)
                @Suppress("UNCHECKED_CAST", "DEPRECATION")
                (source.readSerializable() as? HashMap<String, String>)?.let { r.attributes.putAll(it) }
                return r
            }

            override fun newArray(size: Int): Array<SearchResult?> = arrayOfNulls(size)
        }
    }
}
