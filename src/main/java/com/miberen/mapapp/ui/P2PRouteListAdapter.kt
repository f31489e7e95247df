/*
 * Binds RouteInfo items from the base adapter into recycled list rows, with one layout for folder
 * entries and another for ordinary routes. getView inflates a row only when no recycled view is
 * given, keeps its child views in a ViewHolder stored as the row's tag, and then fills every field
 * from the item at that position. Formatted time strings are cached per time value and length
 * strings per route id, so scrolling back over rows reuses them. The thumbnail loader calls
 * notifyDataSetChanged after each successful load, which reruns getView. The distance line is
 * filled only once setLocation has supplied a location.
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
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.StringResourceIds
import com.miberen.mapapp.ThumbnailLoader
import sensors.RouteInfo
import app.geo.DateFormatter
import app.geo.MeasureValue
import app.geo.UnitConverter

/**
 * Adapter to display routes in a list.
 *
 */
class P2PRouteListAdapter(context: Context, private val inflater: LayoutInflater) : BaseRouteAdapter<RouteInfo>(context) {

    /**
     * Keyed by the route's time value, so two routes with the same timestamp share one formatted
     * string; nothing in this class removes entries.
     */
    private val timeCache = LongSparseArray<String>()
    /**
     * Keyed by route id and filled only inside the location branch of getView; setItems does not
     * clear it.
     */
    private val lengthCache = LongSparseArray<String>()

    /**
     * One MeasureValue is reused for every formatDistanceAuto call instead of allocating one per
     * row.
     */
    private val distanceFormat = MeasureValue()

    /**
     * A failed load does nothing; a successful one refreshes the whole list.
     */
    private val iconLoader = ThumbnailLoader(context) { success, _ ->
        if (success) {
            notifyDataSetChanged()
        }
    }

    /**
     * Stays null until setLocation is called; while it is null, getView leaves tvDistance as it
     * was.
     */
    private var lastLocation: Location? = null

    /**
     * Child views of one row, looked up once and then reused whenever that row view is recycled.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var tvRouteSource: TextView
        lateinit var tvName: TextView
        lateinit var tvDesc: TextView
        lateinit var tvLength: TextView
        lateinit var tvTime: TextView
        lateinit var tvPoints: TextView
        lateinit var tvDistance: TextView
        lateinit var iconCloud: ImageView
    }

    /**
     * Set the items to be displayed.
     * If null the current list will be cleared.
     */
    @Synchronized
    fun setItems(list: ArrayList<RouteInfo>?) {
        // Clears the list first, so a null list leaves the adapter empty; the time and length
        // caches are kept.
        clear()
        if (list != null) {
            addAll(list)
        }
    }

    /**
     * Set the current location.
     * This indicates that the distance displayed for the listed routes should be displayed.
     */
    fun setLocation(loc: Location) {
        // Nothing is redrawn here; the location only takes effect the next time getView runs.
        lastLocation = loc
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(ResourceIds.list_item_route, parent, false)
            holder = ViewHolder()
            holder.icon = view.findViewById(AppResourceIds.icon)
            holder.tvName = view.findViewById(AppResourceIds.tv_name)
            holder.tvDesc = view.findViewById(AppResourceIds.tv_desc)
            holder.tvRouteSource = view.findViewById(AppResourceIds.tv_route_source)
            holder.tvLength = view.findViewById(AppResourceIds.tv_length)
            holder.tvTime = view.findViewById(AppResourceIds.tv_time)
            holder.tvPoints = view.findViewById(AppResourceIds.tv_points)
            holder.tvDistance = view.findViewById(AppResourceIds.tv_distance)

            holder.iconCloud = view.findViewById(AppResourceIds.icon_cloud)
            view.tag = holder
        } else {
            view = convertView;
            holder = view.tag as ViewHolder
        }

        // If getItem returns null, a recycled row keeps showing the previous item's content.
        getItem(position)?.let { routeInfo ->
            holder.tvName.text = routeInfo.name

            if (routeInfo.isFolder) {
                holder.icon.setImageResource(DrawableIds.ic_route_header)
                holder.tvLength.visibility = View.GONE
                holder.tvTime.visibility = View.GONE
                holder.tvPoints.visibility = View.GONE
                holder.tvDesc.setText(StringIds2.route_header_desc)
                holder.tvDesc.visibility = View.VISIBLE
                holder.tvDistance.visibility = View.GONE
                // The icon gets a click handler only when a listener exists; the handler passes
                // the folder to onItemAction.
                if (listener != null) {
                    holder.icon.setOnClickListener { v ->
                        onIconClick(this@P2PRouteListAdapter, routeInfo, v)
                    }
                }
            } else {
                // Both steps are needed because a recycled row may come from a folder row that
                // still has a click handler.
                holder.icon.setOnClickListener(null)
                holder.icon.isClickable = false
                // The loader gets the ImageView and position; whatever bitmap it returns now is
                // shown, and a later successful load triggers a list refresh.
                holder.icon.setImageBitmap(iconLoader.load(context, routeInfo.id, holder.icon, position))

                if (!routeInfo.description.isNullOrBlank()) {
                    holder.tvDesc.text = routeInfo.description
                    holder.tvDesc.visibility = View.VISIBLE
                } else {
                    holder.tvDesc.visibility = View.GONE
                }

                holder.tvLength.text = UnitConverter.formatDistanceAuto(routeInfo.distance, distanceFormat).format(context)
                holder.tvLength.visibility = View.VISIBLE

                // For example, if two routes have the same time value, only the first formats it
                // and the second reads the cached string.
                var timeStr = timeCache[routeInfo.time]
                if (timeStr == null) {
                    timeStr = DateFormatter.formatTime(routeInfo.time)
                    timeCache.put(routeInfo.time, timeStr)
                }
                holder.tvTime.text = timeStr
                holder.tvTime.visibility = View.VISIBLE

                // The point count both chooses the plural form and fills the placeholder, so a
                // count of 1 uses the singular string.
                holder.tvPoints.text =
                    context.resources.getQuantityString(StringResourceIds.points, routeInfo.getPointCount(), routeInfo.getPointCount())
                holder.tvPoints.visibility = View.VISIBLE

                // Source value 1 gets a label and any other value gets empty text, so a recycled
                // row never keeps an old label.
                holder.tvRouteSource.text = if (routeInfo.src == 1) "GH" else ""

                holder.tvPoints.visibility = View.VISIBLE

                lastLocation?.let {
                    var strDistance = lengthCache[routeInfo.id]

                    // The "length" extra must be a Double (as the route list stores it) or the cast throws. If it is absent and
                    // nothing is cached, strDistance stays null and the distance text is cleared.
                    if (strDistance == null && routeInfo.getExtra("length") != null) {
                        val length = routeInfo.getExtra("length") as Double
                        val sb = StringBuilder("${context.getString(StringIds2.length)}: ")
                        sb.append(UnitConverter.formatDistanceAuto(length, distanceFormat).format(context))
                        strDistance = sb.toString()
                        lengthCache.put(routeInfo.id, strDistance)
                    }

                    holder.tvDistance.text = strDistance
                    holder.tvDistance.visibility = View.VISIBLE
                }
            }

            // A parentId of -1 hides the cloud icon and any other value shows it, for folders and
            // routes alike.
            holder.iconCloud.visibility = if (routeInfo.parentId == -1L) View.GONE else View.VISIBLE
        }
        return view
    }

    companion object {

        /**
         * Forwards the tapped folder route to the adapter's listener.
         */
        private fun onIconClick(adapter: P2PRouteListAdapter, route: RouteInfo, view: View) {
            adapter.listener!!.onItemAction(route)
        }
    }
}
