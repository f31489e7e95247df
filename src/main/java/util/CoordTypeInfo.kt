package util

/**
 * One coordinate format a user can enter or read coordinates in: its kind, its label (shown in
 * lists), whether it is given as latitude/longitude, and the srid of its coordinate system (-1:
 * none). Plugin formats name the child of the input flipper that holds their view.
 */
data class CoordTypeInfo(val type: Type, val label: String, val isLatLon: Boolean, val projId: Int) {

    /** The input view child of a [Type.Plugin] format. */
    var viewIndex: Int = 0

    /** The kinds, in the order the format lists show them ([index] is the position). */
    enum class Type {
        LatLon, LatLonDegMin, LatLonDegMinSec, UTM, MGRS, Proj4, Generic, Plugin;

        val index: Int get() = ordinal
    }

    override fun toString(): String = label
}
