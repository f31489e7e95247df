/*
 * Binds ShapeItem entries to list rows, reusing row views through a ViewHolder kept in each view's
 * tag. Items with a popup menu show a menu icon that calls the adapter's listener, and they hide
 * the time, distance and coordinate fields; other items show those fields. Formatted time, length
 * and coordinate strings are cached for the adapter's lifetime, keyed by time value or item id, so
 * each key is formatted once.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import app.geo.DateFormatter
import app.geo.MeasureValue
import app.geo.UnitConverter
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.ShapeItem

class ShapeInfoListAdapter(ctx: Context, private val inflater: LayoutInflater, private val layoutResource: Int, shapeInfos: ArrayList<ShapeItem>) : BaseRouteAdapter<ShapeItem>(ctx) {

    private var lastLocation: Location? = null
    /**
     * Keyed by the raw time value, so items with equal times share one formatted string.
     */
    private val timeCache = HashMap<Long, String?>()
    /**
     * Once a string is stored for an id, it is returned without reading the item again.
     */
    private val lengthCache = LongSparseArray<String?>()
    private val coordCache = LongSparseArray<String?>()

    private val coordFormatter = CoordFormatFactory.createFromDefaultPrefs(ctx)
    private val distanceFormatter = MeasureValue()

    init {
        addAll(shapeInfos)
    }

    fun setLastLocation(loc: Location) {
        lastLocation = loc
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val viewHolder: ViewHolder

        // A new row is inflated and its child views are looked up once; a recycled row supplies
        // them from its tag.
        if (convertView == null) {
            v = inflater.inflate(this.layoutResource, parent, false)

            viewHolder = ViewHolder()
            viewHolder.icon = v.findViewById(AppResourceIds.icon) as ImageView
            viewHolder.name = v.findViewById(AppResourceIds.name) as TextView
            viewHolder.desc = v.findViewById(AppResourceIds.desc) as TextView
            viewHolder.time = v.findViewById(AppResourceIds.time) as TextView
            viewHolder.dist = v.findViewById(AppResourceIds.dist) as TextView
            viewHolder.coord = v.findViewById(AppResourceIds.coord) as TextView
            viewHolder.iconCloud = v.findViewById(AppResourceIds.iconCloud) as ImageView

            v.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            v = convertView
        }

        // Without an item the row is returned unbound, still showing whatever a recycled view
        // held.
        val item = getItem(position) as ShapeItem? ?: return v

        viewHolder.name.text = item.name
        val hasPopupMenu = item.hasPopupMenu()
        // Recycled rows may carry another item's icon and click listener, so both branches set or
        // clear them.
        if (hasPopupMenu) {
            viewHolder.icon.setImageResource(DrawableIds.popupMenuIcon)
            if (listener != null) {
                viewHolder.icon.setOnClickListener { listener?.onItemAction(item) }
            }
        } else {
            viewHolder.icon.setImageDrawable(null)
            viewHolder.icon.setOnClickListener(null)
            viewHolder.icon.isClickable = false
        }

        if (!hasPopupMenu) {
            val time = item.time
            var sTime: String? = timeCache[time]
            if (sTime == null) {
                sTime = DateFormatter.formatTime(time)
                timeCache[time] = sTime
            }

            viewHolder.time.text = sTime
            viewHolder.time.visibility = View.VISIBLE
        } else {
            viewHolder.time.visibility = View.GONE
        }

        val desc = item.description
        if (desc == null || desc.isBlank()) {
            viewHolder.desc.visibility = View.GONE
        } else {
            viewHolder.desc.visibility = View.VISIBLE
            viewHolder.desc.text = desc
        }
        val ctx = context.applicationContext

        // The row is shown only once a last location is set, yet its text comes from the item's
        // length attribute, which must be a Float. Without that attribute the text becomes null
        // while the row stays visible.
        if (!hasPopupMenu && lastLocation != null) {
            var len: String? = lengthCache[item.id]
            if (len == null) {
                if (item.getAttribute("length") != null) {
                    val length = item.getAttribute("length") as Float
                    len = UnitConverter.formatDistanceAuto(length.toDouble(), distanceFormatter).formatWithValue(ctx)
                    lengthCache.put(item.id, len)
                }
            }
            viewHolder.dist.text = len
            viewHolder.dist.visibility = View.VISIBLE
        } else {
            viewHolder.dist.visibility = View.GONE
        }
        if (!hasPopupMenu) {
            var coord: String? = coordCache[item.id]
            // Items without a location get no cache entry, so the lookup repeats on each bind and
            // the row shows empty text.
            if (coord == null) {
                if (item.location != null) {
                    coord = coordFormatter.formatLocationWithType(ctx, item.location!!)
                    coordCache.put(item.id, coord)
                }
            }
            viewHolder.coord.text = coord
            viewHolder.coord.visibility = View.VISIBLE
        } else {
            viewHolder.coord.visibility = View.GONE
        }
        // A cloudId of -1 hides the cloud icon; any other id shows it.
        viewHolder.iconCloud.visibility = if (item.cloudId == -1L) View.GONE else View.VISIBLE

        return v
    }

    /**
     * Filled only when a row is inflated, then read back from the view tag on reuse.
     */
    inner class ViewHolder {
        internal lateinit var icon: ImageView
        internal lateinit var name: TextView
        internal lateinit var desc: TextView
        internal lateinit var time: TextView
        internal lateinit var dist: TextView
        internal lateinit var coord: TextView
        internal lateinit var iconCloud: ImageView
    }
}
