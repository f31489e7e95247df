package com.miberen.mapapp

import androidx.fragment.app.Fragment
import sensors.RouteInfo
import sensors.Waypoint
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

    /** Orders items by their distance kept as the extra [key] ("dist", "distMapCenter"), nearest first. */
    class DistanceComparator(key: String) : Comparator<WaypointItem> by FieldComparator(key)

    /** Orders items by name, ignoring case. */
    class NameComparator : Comparator<WaypointItem> {
        override fun compare(a: WaypointItem, b: WaypointItem): Int = (a.name ?: "").compareTo(b.name ?: "", ignoreCase = true)
    }

    /** Orders items newest first; folders, which have no time, last. */
    class DateComparator : Comparator<WaypointItem> {
        private fun timeOf(item: WaypointItem): Long = when (item) {
            is Waypoint -> item.time
            is RouteInfo -> item.time
            else -> Long.MIN_VALUE
        }

        override fun compare(a: WaypointItem, b: WaypointItem): Int = timeOf(b).compareTo(timeOf(a))
    }
}
