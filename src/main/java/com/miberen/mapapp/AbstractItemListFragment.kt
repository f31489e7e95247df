package com.miberen.mapapp

import androidx.fragment.app.Fragment
import sensors.WaypointItem

/** Base of the lists of stored items (waypoints, routes, shapes). */
abstract class AbstractItemListFragment : Fragment() {

    /** Orders items by the number kept as their extra [field] (such as the distance "dist"); items without it last. */
    class FieldComparator(private val field: String) : Comparator<WaypointItem> {
        override fun compare(a: WaypointItem, b: WaypointItem): Int {
            val va = (a.getExtra(field) as? Number)?.toDouble() ?: Double.MAX_VALUE
            val vb = (b.getExtra(field) as? Number)?.toDouble() ?: Double.MAX_VALUE
            return va.compareTo(vb)
        }
    }
}
