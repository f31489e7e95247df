package sensors

/**
 * A route with its geometry: the points to follow, an optional contour with altitudes, turn
 * instructions, climb and descent in metres, and the drawn segments.
 */
class RouteResponse @JvmOverloads constructor(
    val routeInfo: RouteInfo,
    val points: List<GeoPoint3>,
    val contour: List<GeoPoint3>? = null
) {
    var instructions: List<InstructionSign>? = null
    var routePoints: List<GeoPoint3>? = null
    var routeExtras: List<Any>? = null
    var segments: List<List<GeoPoint3>>? = null
    var boundingBox: BoundingBox? = null
    var vehicle: String? = null
    /** Metres of the route per surface and per road class, when the route service tells them. */
    var surfaces: Map<String, Double>? = null
    var roadClasses: Map<String, Double>? = null
    var ascend = 0.0
    var descend = 0.0

    fun getItem(): RouteInfo = routeInfo

    fun hasPoints(): Boolean = points.isNotEmpty()

    fun hasContour(): Boolean = !contour.isNullOrEmpty()

    fun hasInstructions(): Boolean = !instructions.isNullOrEmpty()
}
