/*
 * Shows one stored route in a bottom-sheet fragment, with its name, description, activity, date,
 * distance and line color, plus buttons to open details, rename, export, restyle, remove or start
 * tracking it. onCreate registers the fragment with the route store and the default shared
 * preferences, and onDestroy unregisters both and cancels loadJob, the parent of every load
 * coroutine. loadRouteInfo reads the route on the IO dispatcher and fills the views on Main. Only
 * after that does it store routeId, so the actions and change events see -1 until a load succeeds.
 * Route change events for the shown id trigger a reload, and preference changes restyle the legend
 * line.
 */
package app.waypoint

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.dialog2.EnterNameDialog
import app.dialog2.ExportDialogFragment
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.MeasureValue
import utils.TextViewUtils
import app.geo.UnitConverter
import app.routes.RouteStore
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.DefaultPrefs
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapEventHandler
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.BaseMapActivity2 as TileMapActivity
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackingPermissionHelper
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.preference.PreferenceManager

/**
 * Shows details of a route.
 */
class RouteDetailsFragment : BaseTrackFragment<Long>(), TrackChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    private var tvExtra: TextView? = null

    private lateinit var routeMan: RouteStore
    private lateinit var dateUtils: DateFormatter

    private lateinit var btStartRoute: Button

    private lateinit var containerPeek: View

    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView

    /**
     * Stays -1 until loadRouteInfo finds the route. openRouteDetails and startTrackingRoute do
     * nothing while it is -1, and onRoutesChanged matches incoming ids against it.
     */
    private var routeId = -1L

    /**
     * One formatter instance is reused for every distance label this fragment formats.
     */
    private val distanceFormatter = MeasureValue()

    /**
     * Parent of every load coroutine, so cancelling it in onDestroy stops pending loads from
     * writing to views afterwards. As a SupervisorJob, it is not cancelled when one child load
     * fails, so later loads can still run under it.
     */
    private val loadJob = SupervisorJob()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeMan = RouteStore.getInstance(ctx)
        // Paired with removeListener in onDestroy, so route change events reach the fragment for
        // its whole lifetime.
        routeMan.addListener(this)

        dateUtils = DateFormatter(ctx)

        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(AppResourceIds.frag_route_details, container, false)
        containerPeek = root.findViewById(ResourceIds.container_peek)
        // Posted so it runs after layout, once containerPeek has a measured height; before that,
        // computePeekHeight falls back to a default size.
        containerPeek.post {
            updatePeekHeight()
        }

        mapLegendView = root.findViewById(ResourceIds.map_legend)
        mapLegendView.type = MapLegendView.Type.LINE
        tvName = root.findViewById(ResourceIds.tv_name)
        tvDesc = root.findViewById(ResourceIds.tv_desc)
        tvActivity = root.findViewById(ResourceIds.tv_activity)
        tvDate = root.findViewById(ResourceIds.tv_date)
        tvDistance = root.findViewById(ResourceIds.tv_distance)
        tvExtra = root.findViewById(ResourceIds.tv_extra)

        btStartRoute = root.findViewById(ResourceIds.bt_start_route)
        btStartRoute.setOnClickListener(::onStartRouteClicked)

        root.findViewById<Button>(ResourceIds.bt_details).setOnClickListener(::openRouteDetails)
        root.findViewById<Button>(ResourceIds.bt_edit_name).setOnClickListener(::openRouteInfo)
        root.findViewById<Button>(ResourceIds.bt_export).setOnClickListener(::openDbItemsDialog)
        root.findViewById<Button>(ResourceIds.bt_style).setOnClickListener(::openRouteStyle)
        root.findViewById<Button>(ResourceIds.bt_remove).setOnClickListener(::deleteRoute)

        // This local value shadows the field. Without arguments it is -1, and Bundle.getLong
        // returns 0 when the key is absent.
        val routeId = arguments?.getLong("routeId") ?: -1L
        loadRouteInfo(requireContext(), routeId)

        return root
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no queued load resumes against a destroyed fragment.
        loadJob.cancel()
        routeMan.removeListener(this)

        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences != null && key != null) {
            // Only the two keys below change the legend; any other key returns before the redraw.
            when (key) {
                "pref_route_style_color" -> {
                    // The current color is the fallback if the stored value is missing.
                    mapLegendView.lineColor = sharedPreferences.getInt(key, mapLegendView.lineColor)
                }
                "pref_track_style_line_width_int" -> {
                    mapLegendView.lineWidth = DefaultPrefs.getRouteLineWidth(requireContext(), sharedPreferences)
                }
                else -> return
            }
            mapLegendView.postInvalidate()
        }
    }

    override fun onRoutesChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {
        if (type == TrackChangeListener.ChangeType.ROUTE) {
            if (isAdded) {
                context?.let { ctx ->
                    if (ids.contains(routeId)) {
                        loadRouteInfo(ctx, routeId)
                    }
                }
            }
        }
    }

    /**
     * Deletions are deliberately ignored here; removal from the map is handled by deleteRoute.
     */
    override fun onRoutesDeleted(type: TrackChangeListener.ChangeType, ids: LongArray) {}

    private fun openRouteDetails(v: View) {
        if (routeId != -1L) {
            val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
            intent.putExtra("routeIds", longArrayOf(routeId) )
            startActivity(intent)
        }
    }

    private fun openDbItemsDialog(v: View) {
        val dlg = ExportDialogFragment()
        val args = Bundle()
        args.putInt("dbItemType", 3)
        args.putLongArray("dbItemIDs", longArrayOf(routeId))
        dlg.arguments = args

        DialogHelper.show(activity, dlg)
    }

    private fun openRouteInfo(v: View) {
        val fragment = EnterNameDialog()
        val ids = Bundle()
        ids.putLong("_id", routeId)
        fragment.arguments = ids
        DialogHelper.show(activity, fragment)
    }

    private fun openRouteStyle(v: View) {
        val intent = Intent(activity, V11RouteStylePreferenceActivity::class.java)
        intent.putExtra("routeId", routeId)
        startActivity(intent)
    }

    private fun deleteRoute(v: View) {
        // The hard cast requires the host to be a TileMapActivity, unlike the safe cast in
        // loadRouteInfo.
        val baseMapActivity = activity as TileMapActivity
        // Removes the route only from the map overlay and then redraws the map; the route store is
        // not called here.
        MapEventHandler.getMapComponent(baseMapActivity)?.getRouteOverlay()?.removeRoutes(listOf(routeId))
        baseMapActivity.mapView.refresh()
        hideDetails()
    }

    private fun onStartRouteClicked(v: View) {
        startTrackingRoute()
    }

    /**
     * Starts tracking along the shown route through the tracking service, then dismisses the details.
     */
    private fun startTrackingRoute() {
        if (routeId == -1L) return
        val activity = requireActivity()
        // Without a TileMapActivity host or a bound tracking service, no recording starts, but the
        // details are still dismissed.
        if (activity is TileMapActivity) {
            activity.trackingService?.let {
                TrackingPermissionHelper.startTrackRecording(activity, it, routeId)
            }
        }
        dismissDetails()
    }

    fun loadRouteInfo(ctx: Context, routeId: Long) {
        // Each call launches a separate coroutine, and earlier loads are not cancelled. When loads
        // overlap, whichever finishes last decides what the views show.
        CoroutineScope(Dispatchers.Main + loadJob).launch {
            val info = withContext(Dispatchers.IO) {
                routeMan.getRoute(routeId)
            }
            // A null result leaves the views and routeId as they were.
            if (info != null) {
                // If the host is not a TileMapActivity, the load stops before any view or routeId
                // is updated.
                val baseMapActivity = activity as? TileMapActivity ?: return@launch
                MapEventHandler.getMapComponent(baseMapActivity)?.getRouteOverlay()?.let {
                    // The legend takes the color the overlay currently uses for this route.
                    mapLegendView.lineColor = it.getRouteColor(routeId)
                    mapLegendView.invalidate()
                }

                tvName.text = info.name
                TextViewUtils.setLabel(tvDesc, info.description)
                TextViewUtils.setLabel(tvActivity, info.activity)
                tvDate.text = dateUtils.formatDate(info.time)
                tvDistance.text = UnitConverter.formatDistance(info.distance, distanceFormatter).formatWithValue(ctx)
                // Each load shows the button again unless tracking is in one of the states below.
                btStartRoute.visibility = View.VISIBLE
                getTrackingBinder()?.let {
                    // no start button while the tracking service is in one of these states
                    if (it.getState() == 32 || it.getState() == 1024) {
                        btStartRoute.visibility = View.GONE
                    }
                }
                // Set last, so routeId names a route only once its details are on screen.
                this@RouteDetailsFragment.routeId = routeId
                onDetailsLoaded()
            }
        }
    }

    override fun computePeekHeight(ctx: Context): Int {
        // Before layout the container height would be 0, so a default dimension is used instead.
        // After layout, a 200 px container with 16 px of peek_padding gives a peek height of 216.
        return (if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(DimenIds.peek_padding)
        } else {
            resources.getDimensionPixelSize(DimenIds.peek_height_default)
        })
    }

    private fun updatePeekHeight() {
        context?.let {
            // Does nothing when the fragment is detached or when no bottom-sheet behavior is
            // returned.
            getBottomSheetBehavior()?.peekHeight = computePeekHeight(it)
        }
    }

    companion object


}
