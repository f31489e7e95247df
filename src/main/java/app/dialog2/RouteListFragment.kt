/*
 * Shows a short list of saved routes with a progress view while they load on the IO dispatcher.
 * When an "orderLoc" location is passed, every route is queried and given a "dist" extra, the
 * distance from its first point to that location. The list is then sorted on that extra and
 * limited to maxItems. Without a location, the newest maxItems routes are queried by descending
 * _id. A row tap hands the route id to a TrackingActivity host and dismisses the fragment; the
 * buttons open the full route list or just dismiss.
 */
package app.dialog2

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.DateFormatter
import app.geo.DistanceCalculator
import app.geo.DialogHelper
import app.geo.MeasureValue
import app.geo.RouteLists
import app.geo.UnitConverter
import app.routes.RouteStore
import com.miberen.mapapp.AbstractItemListFragment
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TrackingActivity
import com.miberen.mapapp.lists.RouteListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.CompassDrawView
import sensors.RouteInfo
import theme.CommonStrings

class RouteListFragment : CompassDrawView() {

    /**
     * Holder of a list row.
     *
     * @param itemView The view.
     */
    private class RouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(AppResourceIds.tv_time)
        val nameView: TextView = itemView.findViewById(AppResourceIds.tv_name)
        val descriptionView: TextView = itemView.findViewById(AppResourceIds.tv_desc)
        val lengthView: TextView = itemView.findViewById(AppResourceIds.tv_length)
        val distanceView: TextView = itemView.findViewById(AppResourceIds.tv_distance)
    }

    /**
     * Adapter for the list of routes.
     *
     * @param ctx The context.
     * @param routeInfos the routes to show.
     * @param cb The callback to use when a list item got clicked.
     */
    private class RouteInfoAdapter(
        private val ctx: Context, private val inflater: LayoutInflater, private val routeInfos: List<RouteInfo>,
        private val cb: ((routeInfo: RouteInfo) -> Unit)
    ) : RecyclerView.Adapter<RouteViewHolder>() {

        /**
         * One formatter instance is reused for the distance and length of every row, passed into
         * UnitConverter.formatDistanceAuto each time.
         */
        private val distanceFormatter = MeasureValue()

        /**
         * Bind the given view to a route
         *
         * @param holder The view holder.
         * @param i The index within the route list.
         */
        private fun bindItem(holder: RouteViewHolder, i: Int) {
            val ri = routeInfos[i]
            holder.timeView.text = DateFormatter.formatDateTime(ri.time)
            holder.nameView.text = ri.name
            val desc = ri.description
            // Null or blank descriptions hide the view, so such rows carry no empty line.
            if (desc == null || desc.isBlank()) {
                holder.descriptionView.visibility = View.GONE
            } else {
                holder.descriptionView.text = desc
                holder.descriptionView.visibility = View.VISIBLE
            }
            // The "dist" extra is present only when loadRoutes ranked routes against an order
            // location.
            if (ri.hasExtra("dist")) {
                val extra = ri.getExtra("dist")
                // The distance text is written only for a Double extra, using the distance_format
                // string around the formatted value.
                if (extra is Double) {
                    val distValue = UnitConverter.formatDistanceAuto(extra, distanceFormatter)
                    holder.distanceView.text = ctx.getString(CommonStrings.distance_format, distValue.formatValue(ctx))
                }
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            val distValue = UnitConverter.formatDistanceAuto(ri.length, distanceFormatter)
            holder.lengthView.text = distValue.formatValue(ctx)

            // Rebinding replaces the listener, so a recycled row reports the route it currently
            // shows.
            holder.itemView.setOnClickListener { cb(ri) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            val view = inflater.inflate(ResourceIds.listitem_route, parent, false)
            return RouteViewHolder(view)
        }

        override fun getItemCount(): Int {
            return routeInfos.size
        }

        /**
         * Called by RecyclerView to display the data at the specified position.
         *
         * @param holder The view holder to update to reflect the item at the `position`.
         * @param position The position of the item within the adapter's data set.
         */
        override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
            bindItem(holder, position)
        }
    }

    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView

    /**
     * Null means no distance ranking; the plain newest-first query is used instead.
     */
    private var orderLocation: Location? = null

    /**
     * Caps the list in both load paths; for the plain query it is passed to queryRoutes as a
     * string limit.
     */
    private val maxItems = 25

    /**
     * Created on first use, which only happens when distances are computed.
     */
    private val helper: DistanceCalculator by lazy { DistanceCalculator() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read once here; routes are loaded later from onCreateView.
            orderLocation = it.getParcelable("orderLoc")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(ResourceIds.frag_route_list, container, false)
        val ctx = requireContext()

        tvTitle = v.findViewById(AppResourceIds.tv_title)
        containerProgress = v.findViewById(AppResourceIds.container_progress)

        recyclerView = v.findViewById(AppResourceIds.recyclerview)
        val layoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, layoutManager.orientation))

        // The progress container stays visible until the coroutine finishes and hides it.
        loadRoutes()

        // Buttons setup
        v.findViewById<Button>(AppResourceIds.bt_show_all).setOnClickListener {
            startActivity(Intent(activity, RouteListActivity::class.java))
            // Starting the full list replaces this short list, so the fragment closes itself.
            dismissSelf()
        }
        v.findViewById<Button>(AppResourceIds.bt_cancel).setOnClickListener {
            dismissSelf()
        }

        return v
    }

    private fun dismissSelf() {
        DialogHelper.dismissFragment(this)
    }

    private fun loadRoutes() {
        val rs = RouteStore.getOrCreate(requireContext())

        // The coroutine starts on the main dispatcher, so the view updates after withContext run
        // on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val routes = withContext(Dispatchers.IO) {
                orderLocation?.let { loc ->
                    val routes = rs.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", null)
                    val ri = ArrayList<RouteInfo>()
                    routes.forEach { route ->
                        // distance from the route's first point to the order location
                        val refPoint = rs.getFirstPoint(route.id)
                        // Routes without a first point get no distance and are left out of the
                        // ranked list.
                        refPoint?.let {
                            val d = helper.distanceBetween(it, loc)
                            route.putExtra("dist", d)
                            ri.add(route)
                        }
                        // Orders the collected routes by their "dist" extra through
                        // FieldComparator.
                        ri.sortWith(AbstractItemListFragment.FieldComparator("dist"))
                    }
                    // The list returned by RouteLists.limit with maxItems is the one shown.
                    RouteLists.limit(ri, maxItems)

                } ?: rs.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", maxItems.toString())
            }

            // Hidden whether or not any routes were found.
            containerProgress.visibility = View.GONE

            // If the fragment is detached when loading ends, context is null and the results are
            // dropped.
            context?.let { ctx ->
                if (routes.isEmpty()) {
                    // An empty result reuses the title to say so, and no adapter is set.
                    tvTitle.setText(StringIds2.no_routes)
                } else {
                    recyclerView.adapter = RouteInfoAdapter(ctx, layoutInflater, routes, { ri ->
                        val act = activity
                        // Taps do nothing unless the host is a TrackingActivity; otherwise the
                        // route id is passed on and the fragment dismissed.
                        if (act is TrackingActivity) {
                            act.showNotImplemented(ri.id)
                            dismissSelf()
                        }
                    })
                }
            }
        }
    }

    companion object
}
