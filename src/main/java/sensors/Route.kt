package sensors

/** A drawn line or area (a measurement or route sketch) with its name and points. */
class Route(
    var name: String?,
    var description: String?,
    /** [Kind.id] of the shape. */
    var kind: Int,
    val points: List<GeoPoint3>
) {
    enum class Kind(val id: Int) { LINE(0), AREA(1) }
}
