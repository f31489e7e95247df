/*
 * A dialog fragment that lists stored waypoints of item type "0" and passes the one the user taps
 * back to the host activity. onCreate reads the mode, row limit, an optional reference location
 * and a request code from the arguments. onCreateView binds the views and then starts
 * loadWaypoints, which queries on the IO dispatcher and fills the RecyclerView on the main thread.
 * Without a reference location, rows come in descending _id order; with one, only nearby waypoints
 * are kept, each tagged with a "dist" extra, then sorted and capped. A tap either sends the
 * waypoint to a TrackingActivity or reports its id to a RouteChangeListener, then dismisses the
 * dialog.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.AbstractItemListFragment
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackingActivity
import com.miberen.mapapp.lists.WaypointListActivity
import app.routes.WaypointDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.BitmapCache
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.DistanceCalculator
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.RouteLists
import app.geo.UnitConverter
import o.CommonStrings
import sensors.GeoPoint
import sensors.Waypoint
import java.io.File

class WaypointPickerDialog : DialogFragment() {

    /**
     * Values of the "mode" argument; they decide what a tapped waypoint triggers and whether the
     * waypoint-list button is shown.
     */
    companion object {
        private const val MODE_NAVIGATE_ROUTE = 0
        private const val MODE_SELECT_WP_4_ROUTE_FORWARDER = 1
    }

    private var mode = MODE_NAVIGATE_ROUTE
    private val distanceCalculator: DistanceCalculator by lazy { DistanceCalculator() }

    /**
     * Default of 25 rows, replaced by the "wp_limit" argument; used as the SQL limit string in one
     * branch and passed to RouteLists.limitTo in the other.
     */
    private var waypointLimit: Int = 25

    /**
     * When non-null, loading switches from _id order to distance from this location.
     */
    private var orderLocation: Location? = null

    /**
     * Forwarded unchanged to RouteChangeListener.onChanged so the host can match the pick to its
     * request; defaults to 0.
     */
    private var reqCode = 0

    private lateinit var recyclerView: RecyclerView
    private lateinit var containerProgress: View
    private lateinit var tvTitle: TextView

    private fun dismissSelf() {
        DialogHelper.dismissDialog(this)
    }

    /**
     * requireContext throws if the fragment is not attached, which holds when this is called from
     * onCreateView; the UI updates after withContext run back on the main dispatcher.
     */
    private fun loadWaypoints() {
        val ctx = requireContext()
        val wpDB = WaypointDatabase.instance.getOrCreate(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            val wpList = withContext(Dispatchers.IO) {
                // Copied into a local val so the null check smart-casts; the var itself cannot be
                // smart-cast.
                val orderForLocation = orderLocation
                if (orderForLocation == null) {
                    // The limit travels as a string, so the default becomes "25".
                    wpDB.query("itemType=?", arrayOf("0"), "_id DESC", waypointLimit.toString())
                } else {
                    val orderForGeoPoint = GeoPoint.fromLocation(orderForLocation)
                    // Every type-0 waypoint is loaded, and the distance filter runs in memory.
                    val tmpList = wpDB.queryAll("itemType=?", arrayOf("0"))
                    val outList = ArrayList<Waypoint>()
                    // keep only waypoints closer than 100 km to the order location
                    tmpList.forEach { wp ->
                        val dist = distanceCalculator.distanceBetween(orderForGeoPoint, wp.geoPoint)
                        // The comparison is strict: a waypoint at 99999.9 is kept, one at exactly
                        // 100000.0 is dropped; the stored "dist" extra is what the sort and the
                        // adapter read later.
                        if (dist < 100000.0) {
                            wp.putExtra("dist", dist)
                            outList.add(wp)
                        }
                    }
                    outList.sortWith(AbstractItemListFragment.FieldComparator("dist"))
                    // The value returned by limitTo is the result of the withContext block, so
                    // that is the list the adapter receives.
                    RouteLists.limitTo(outList, waypointLimit)
                }
            }

            // The progress view is hidden before the context check, whether or not any rows came
            // back.
            containerProgress.visibility = View.GONE
            // The fragment may have been detached while the query ran; without a context no
            // adapter is built.
            val ctx = context ?: return@launch

            // When the list is empty, no adapter is set and the title is replaced with the
            // no-waypoints text.
            if (wpList.isNotEmpty()) {
                recyclerView.adapter = WaypointAdapter(ctx, layoutInflater, wpList) { wp ->
                    val activity = activity ?: return@WaypointAdapter
                    when (mode) {
                        MODE_NAVIGATE_ROUTE -> {
                            // If the host is not a TrackingActivity, nothing is sent, but the
                            // dialog is still dismissed below.
                            if (activity is TrackingActivity) {
                                activity.sendWayPoint(wp)
                            }
                        }

                        MODE_SELECT_WP_4_ROUTE_FORWARDER -> {
                            if (activity is RouteChangeListener) {
                                activity.onChanged(TrackChangeListener.ChangeType.WAYPOINT, reqCode, wp.id)
                            }
                        }
                    }
                    // Runs after the handoff in both modes.
                    dismissSelf()
                }
            } else {
                tvTitle.setText(StringIds2.no_waypoints)
            }
        }
    }

    /**
     * Reachable only in MODE_NAVIGATE_ROUTE, because the button is hidden in the other mode.
     */
    private fun openWaypointList() {
        val ctx = requireContext()
        startActivity(Intent(ctx, WaypointListActivity::class.java))
        dismissSelf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments all defaults stay: mode 0, limit 25, no location, request code 0.
        arguments?.let { arguments ->
            mode = arguments.getInt("mode", MODE_NAVIGATE_ROUTE)
            waypointLimit = arguments.getInt("wp_limit", waypointLimit)
            orderLocation = arguments.getParcelable("orderLoc")
            reqCode = arguments.getInt("reqCode", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIds.dialog_waypoint_picker, container, false)
        val ctx = requireContext()

        tvTitle = view.findViewById(AppResourceIds.tv_title)
        tvTitle.setText(StringIds2.waypoint_picker_title)

        containerProgress = view.findViewById(AppResourceIds.container_progress)
        recyclerView = view.findViewById(AppResourceIds.recycler_view)
        val layoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, layoutManager.orientation))

        // Must come after containerProgress, recyclerView and tvTitle are assigned, since the
        // coroutine reads these lateinit fields.
        loadWaypoints()

        val btnInfo = view.findViewById<Button>(AppResourceIds.bt_waypoint_list)
        btnInfo.setText(StringIds2.waypoint_list)
        if (mode == MODE_NAVIGATE_ROUTE) {
            btnInfo.setOnClickListener { openWaypointList() }
        } else {
            btnInfo.visibility = View.GONE
        }

        view.findViewById<Button>(AppResourceIds.bt_close).setOnClickListener {
            dismissSelf()
        }
        return view
    }

    /**
     * Binds a fixed list of waypoints; the click callback is supplied by loadWaypoints and carries
     * the mode-dependent handling.
     */
    private class WaypointAdapter(private val context: Context, private val layoutInflater: LayoutInflater,
                                  private val waypoints: List<Waypoint>, private val onItemClick: (wp: Waypoint) -> Unit) :
            RecyclerView.Adapter<WaypointViewHolder>() {

        /**
         * A single MeasureValue is shared by every row for distance formatting.
         */
        private val unitFormatter = MeasureValue()

        private val waypointDB = WaypointDatabase.instance.getOrCreate(context)
        private val iconRepo = MapIconProvider(context)
        private val bitmapCache = BitmapCache(context)

        /**
         * Returns true only when the waypoint has a photo record, the first record's file exists
         * and the bitmap cache yields a bitmap keyed by the waypoint id string; in that case the
         * bitmap is also set on imageView.
         */
        private fun hasPhoto(wp: Waypoint, imageView: ImageView): Boolean {
            var containsPhoto = false
            val photos = waypointDB.photosFor(wp.id)
            if (photos.isNotEmpty()) {
                val f = File(photos.first().path)
                Logger.info("${wp.name} : containsPhoto $f")
                if (f.exists()) {
                    bitmapCache.get(wp.id.toString())?.let {
                        containsPhoto = true
                        imageView.setImageBitmap(it)
                    }
                }
            }
            return containsPhoto
        }

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            val wp = waypoints[position]

            // The icon from iconRepo is used only when no photo bitmap was set, and only if
            // iconFor returns an entry for the waypoint's icon key.
            val hasPhoto = hasPhoto(wp, holder.icon)
            if (!hasPhoto) {
                iconRepo.iconFor(wp.iconKey())?.let { icon ->
                    holder.icon.setImageResource(icon.resId)
                }
            }

            holder.time.text = DateFormatter.formatDateTime(wp.time)
            holder.name.text = wp.name
            val desc: String? = wp.note
            // A null or blank note hides the note view instead of showing empty text.
            if (desc.isNullOrBlank().not()) {
                holder.note.visibility = View.VISIBLE
                holder.note.text = desc
            } else {
                holder.note.visibility = View.GONE
            }
            // wp.distance belongs to the waypoint itself and is unrelated to the "dist" extra
            // computed from the order location.
            if (wp.hasDistance) {
                holder.extra.text = StringBuilder(context.getString(CommonStrings.distanceLabel))
                    .append(": ")
                    .append(UnitConverter.formatDistance(wp.distance, unitFormatter).formatWithValue(context)).toString()
                holder.extra.visibility = View.VISIBLE
            } else {
                holder.extra.visibility = View.GONE
            }

            // The "dist" extra is present only on lists loaded in distance order, so in _id order
            // this view stays hidden.
            if (wp.hasExtra("dist")) {
                holder.distance.text = context.getString(CommonStrings.distanceFormat, UnitConverter.formatDistance(wp.getExtra("dist") as Double, unitFormatter).formatWithValue(context))
                holder.distance.visibility = View.VISIBLE
            } else {
                holder.distance.visibility = View.GONE
            }

            // Set again on every bind so that a recycled row reports the waypoint now shown in it.
            holder.itemView.setOnClickListener {
                onItemClick(wp)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            return WaypointViewHolder(layoutInflater.inflate(ResourceIds.listitem_waypoint, parent, false))
        }

        override fun getItemCount(): Int {
            return waypoints.size
        }
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    private class WaypointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(AppResourceIds.iv_icon)
        val time: TextView = itemView.findViewById(AppResourceIds.tv_time)
        val name: TextView = itemView.findViewById(AppResourceIds.tv_name)
        val note: TextView = itemView.findViewById(AppResourceIds.tv_note)
        val extra: TextView = itemView.findViewById(AppResourceIds.tv_extra)
        val distance: TextView = itemView.findViewById(AppResourceIds.tv_distance)
    }
}
