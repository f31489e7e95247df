package sensors

/** Two positions, e.g. the start and end of a route leg. */
class LocationPair(@JvmField var start: GeoPoint, @JvmField var end: GeoPoint) {

    constructor() : this(GeoPoint(), GeoPoint())

    fun getStart(): GeoPoint = start
    fun getEnd(): GeoPoint = end

    fun copyFrom(other: LocationPair) {
        start.copyFrom(other.start)
        end.copyFrom(other.end)
    }

    /** Pairs are equal when their start and end positions are. */
    override fun equals(other: Any?): Boolean = other is LocationPair && start == other.start && end == other.end

    override fun hashCode(): Int = 31 * start.hashCode() + end.hashCode()
}
