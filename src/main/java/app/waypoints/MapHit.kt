package app.waypoints

import android.content.Context
import geodata.GeoObjectStyle
import sensors.GeoPoint

/** What a tap on the map hit: the id of the object, its style, and where it is. */
open class MapHit(val id: Long, val style: GeoObjectStyle?) {

    var position: GeoPoint? = null

    /** The text shown for the hit, or null. */
    open fun getLabel(ctx: Context): String? = null
}
