package com.miberen.mapapp.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import sensors.WaypointItem

/**
 * A list adapter over items (waypoints, routes, folders): each row is [layoutRes] with the item's
 * text in android.R.id.text1; a [WaypointItem]'s id is its row id.
 */
open class BaseRouteAdapter(
    protected val context: Context,
    items: List<*> = emptyList<Any>(),
    private val layoutRes: Int = android.R.layout.simple_list_item_1
) : BaseAdapter() {

    protected val items = ArrayList<Any?>(items)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any? = items[position]

    override fun getItemId(position: Int): Long = (items[position] as? WaypointItem)?.id ?: position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
        (view.findViewById<View>(android.R.id.text1) as? TextView ?: view as? TextView)?.text = items[position]?.toString() ?: ""
        return view
    }

    /** Orders the rows with [comparator] (rows that are no [WaypointItem] keep to the end) and redraws the list. */
    fun sortItems(comparator: Comparator<WaypointItem>) {
        items.sortWith(Comparator { a, b ->
            when {
                a is WaypointItem && b is WaypointItem -> comparator.compare(a, b)
                a is WaypointItem -> -1
                b is WaypointItem -> 1
                else -> 0
            }
        })
        notifyDataSetChanged()
    }
}
