package app.waypoints

/** An overlay whose labels show distances: told when the user changes the units. */
interface UnitsOverlay {
    fun onUnitsChanged()
}
