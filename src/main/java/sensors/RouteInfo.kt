package sensors

/**
 * A stored route or route folder (itemType true) with its summary values: distance in metres,
 * number of points, time, elevation flag and source.
 */
class RouteInfo(id: Long, name: String?) : WaypointItem(id, name, false) {

    constructor(name: String?) : this(-1L, name)

    @JvmField var desc: String? = null
    @JvmField var activity: String? = null
    @JvmField var icon: Int = 0
    @JvmField var distance: Double = 0.0
    @JvmField var numPoints: Int = 0
    @JvmField var time: Long = 0L
    @JvmField var imported: Boolean = false
    @JvmField var parentId: Long = -1L
    @JvmField var globalId: Long = -1L
    @JvmField var elevation: Int = 0
    @JvmField var src: Int = 0
    @JvmField var type: Int = 0
    @JvmField var hasContour: Boolean = false
    @JvmField var hasHeightGraphData: Boolean = false
    @JvmField var hasStepInformation: Boolean = false

    /** A folder holds routes instead of points. */
    var itemType: Boolean
        get() = isFolder
        set(value) {
            isFolder = value
        }

    @get:JvmName("descriptionText")
    var description: String?
        get() = desc
        set(value) {
            desc = value
        }

    @get:JvmName("lengthMeters")
    val length: Double get() = distance

    fun setType(type: Int) {
        this.type = type
    }

    fun getDescription(): String? = desc
    fun getDistance(): Double = distance
    fun getPointCount(): Int = numPoints
    fun getElevationSource(): Int = src
    fun hasElevation(): Boolean = elevation > 0
    fun hasTrackPoints(): Boolean = numPoints > 0

    /** The route's activity, shown as its label in the lists. */
    val label: String? get() = activity

    val count: Int get() = numPoints

    fun hasValue(key: String): Boolean = hasExtra(key)

    fun getValue(key: String): Any? = getExtra(key)

    /** A calculated route keeps the road geometry (contour) it was found with; editing its points would part it from that. */
    val isReadOnly: Boolean get() = hasContour
}
