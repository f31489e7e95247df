/*
 * Fills a plain ListView with the labels of a fixed list of entries and, on a click, takes the
 * entry at the clicked position. That position indexes the entry list directly, so the shown order
 * and the action order always match. Actions reach the app only through a host that is a
 * BaseMapActivity2; with any other host a click does nothing.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment

/**
 * The left drawer of the map screen: the app's screens (waypoints, tracks, routes, layers, trip
 * computer, settings, help). Picking one closes the drawer, then opens the screen.
 */
class NavigationDrawerFragment : Fragment() {

    /**
     * label is a string resource id, turned into text in refresh; open is run against the host
     * activity.
     */
    private class Entry(val label: Int, val open: (BaseMapActivity2) -> Unit)

    /**
     * The order of this list is both the order shown and the index a click is looked up by.
     */
    private val entries = listOf(
        Entry(R.string.basemap_nav_waypoints) { it.openWaypointList() },
        Entry(R.string.basemap_nav_tracks) { it.startTrackList() },
        Entry(R.string.basemap_nav_routes) { it.startRouteList(-1L) },
        Entry(R.string.basemap_nav_layers) { it.startManageLayers() },
        Entry(R.string.basemap_nav_trip_master) { it.openTripMaster() },
        Entry(R.string.basemap_nav_settings) { it.startOptions() },
        Entry(R.string.basemap_nav_help) { it.startHelpActivity() }
    )

    private var listView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val lv = ListView(inflater.context)
        lv.setBackgroundColor(resources.getColor(R.color.basemap_drawer_background, null))
        lv.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val activity = activity as? BaseMapActivity2 ?: return@OnItemClickListener
            val entry = entries[position]
            // The entry's screen opens only once the drawer has closed.
            activity.closeDrawerThen(Runnable { entry.open(activity) })
        }
        listView = lv
        // refresh returns early without a view, so calls before onCreateView or after
        // onDestroyView do nothing.
        refresh()
        return lv
    }

    /**
     * Builds the list again (after the pro version was bought, for instance).
     */
    fun refresh() {
        val lv = listView ?: return
        val labels = entries.map { getString(it.label) }
        lv.adapter = ArrayAdapter(lv.context, android.R.layout.simple_list_item_1, labels)
    }

    override fun onDestroyView() {
        // Without this, refresh would keep setting adapters on a destroyed view.
        listView = null
        super.onDestroyView()
    }
}
