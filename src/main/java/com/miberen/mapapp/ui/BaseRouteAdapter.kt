package com.miberen.mapapp.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.miberen.mapapp.ShapeItem
import sensors.WaypointItem

/**
 * A list adapter over items (waypoints, routes, folders): each row is [layoutRes] with the item's
 * text in android.R.id.text1; a [WaypointItem]'s id is its row id.
 */
open class BaseRouteAdapter<T>(
    protected val context: Context,
    items: List<T> = emptyList(),
    private val layoutRes: Int = android.R.layout.simple_list_item_1
) : BaseAdapter() {

    /** Told when the icon of a row (a marker, a route header, an item with a menu) is clicked. */
    interface ItemActionListener {
        fun onItemAction(item: WaypointItem)
    }

    protected val items = ArrayList<T>(items)

    /** The receiver of the rows' icon clicks; rows attach their icon handler only when it is set. */
    var listener: ItemActionListener? = null

    fun setItemActionListener(l: ItemActionListener?) {
        listener = l
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): T = items[position]

    /** Appends [list] and redraws the list. */
    fun addAll(list: Collection<T>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /** Takes [item] out of the rows (null or an item not shown: nothing changes). */
    fun remove(item: T?) {
        if (item != null && items.remove(item)) notifyDataSetChanged()
    }

    /** The item whose id ([getItemId] of its row) is [id], null if none is shown. */
    fun getItemById(id: Long): T? = getPositionOf(id).let { if (it < 0) null else items[it] }

    /** The row of the item with [id], -1 if it is not shown. */
    fun getPositionOf(id: Long): Int = items.indices.firstOrNull { getItemId(it) == id } ?: -1

    override fun getItemId(position: Int): Long =
        (items[position] as? WaypointItem)?.id ?: (items[position] as? ShapeItem)?.id ?: position.toLong()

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
