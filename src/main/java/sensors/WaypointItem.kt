package sensors

/**
 * An entry of a waypoint, route or track list: an item or a folder, with extra values (such as
 * the distance "dist" to a reference point) attached for display and sorting.
 */
open class WaypointItem(
    @JvmField var id: Long,
    @JvmField var name: String?,
    @JvmField var isFolder: Boolean
) : ListItem {
    private var extras: HashMap<String, Any?>? = null

    override fun getId(): Long = id

    fun getName(): String? = name

    fun isFolder(): Boolean = isFolder

    fun putExtra(key: String, value: Any?) {
        val map = extras ?: HashMap<String, Any?>().also { extras = it }
        map[key] = value
    }

    fun getExtra(key: String): Any? = extras?.get(key)

    fun hasExtra(key: String): Boolean = extras?.containsKey(key) == true

    fun getProperty(key: String): Any? = getExtra(key)

    fun putDistance(key: String, distance: Double) = putExtra(key, distance)


    override fun toString(): String = name ?: ""

    /** Turns lists of items into their ids. */
    object Converter {
        fun toIds(items: List<WaypointItem>): LongArray = LongArray(items.size) { items[it].id }
    }

    companion object {
        @JvmField
        val converter = Converter

        @JvmStatic
        fun toIds(items: List<WaypointItem>): LongArray = Converter.toIds(items)

        @JvmStatic
        fun idsOf(items: List<WaypointItem>): LongArray = Converter.toIds(items)

        @JvmStatic
        fun toLongArray(items: List<WaypointItem>): LongArray = Converter.toIds(items)
    }
}
