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
}
