package app.waypoint

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapEventHandler
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.BaseMapActivity2 as TileMapActivity
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.ITrackingListener
import navigation.RoutePoint
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.miberen.mapapp.view.InlineLabelAndValueView
import app.dialog2.ExportDialogFragment
import app.dialog2.LocationFragment
import app.geo.ConnectivityHelper
import app.geo.DialogHelper
import app.geo.Logger
import app.geocode.PhotonReverseGeocoder
import app.geocode.reverseLookup
import sensors.NetworkInfo2
import navigation.NavigationState
import sensors.Waypoint
import theme.CommonStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows information about a [Location] together with actions for it.
 *
 */
class WaypointInfoFragment : BaseResultFragment<Location>() {

    private lateinit var ivIcon: ImageViewWRecycle
    private var iconSize = 0
    private val viewModel: LocationViewModel by activityViewModels()
    private var lookupJob: Job? = null

    /**
     * Tracking service callback.
     * Registered at the tracking service while this fragment is bound to it.
     */
    private val trackingListener = object : ITrackingListener.Stub() {
        /**
         * When there is a new [Location] to display.
         *
         * @param location [Location]
         */
        override fun onLocationChanged(location: Location?, info: NetworkInfo2?) {
            // Listener callbacks are not guaranteed to arrive on the main thread, so the view
            // model update is posted to the peek view's UI thread.
            containerPeek.post {
                viewModel.updateAll(location, info, trackingService()?.gpsStatus)
            }
        }

        override fun onNavigationUpdate(navigationUpdateInfo: NavigationState) {
        }

        override fun onRoutePointAdded(newRoutePoint: RoutePoint) {
        }

        override fun onTrackSaved(trackId: Long) {
        }

        override fun onStateChanged(state: Int, previousState: Int) {
        }

        override fun onLocationReceived(loc: Location, info: NetworkInfo2?, inBackground: Boolean) {
        }
    }

    /**
     * Set the visibility of the given [View] to [View.VISIBLE]
     */
    private fun View.makeVisible() {
        // The visibility is assigned only when it actually changes.
        if (this.visibility != View.VISIBLE) {
            this.visibility = View.VISIBLE
        }
    }

    /**
     * The default peek view of this sheet.
     */
    private lateinit var containerPeek: View

    /**
     * Whether the peek view is enabled.
     */
    private val peekEnabled: Boolean = true

    override fun isPeekEnabled(): Boolean {
        return peekEnabled
    }

    /**
     * Get the sheet's peek height.
     * Uses the peek view's height if it is laid out. Otherwise, uses the value from the dimension resources.
     */
    override fun getPeekHeight(ctx: Context): Int {
        // Before the first layout pass the view's height is 0, so the dimension resource is used
        // as the fallback peek height.
        return if (containerPeek.isLaidOut) containerPeek.height else resources.getDimensionPixelSize(
            DimenIds.s
        )
    }

    /**
     * Obtain the [LocationViewModel] instance.
     */
    private fun obtainViewModel(): LocationViewModel {
        return viewModel
    }

    /**
     * Handle the tap on the peek view: opens a [LocationFragment] for the current point.
     */
    private fun openWaypointDialog(view: View) {
        // Without a current point, the tap does nothing.
        obtainViewModel().getCurrentPoint()?.also {
            val f = LocationFragment()
            f.arguments = Bundle().apply { putParcelable("gpoint", it.geoPoint) }
            DialogHelper.showFragment(activity, f)

        }
    }

    /**
     * Handle the tap on the "add waypoint" button.
     */
    private fun onAddWaypointClicked(view: View) {
        tryAddWaypoint()
    }

    /**
     * Handle the tap on the "export" button.
     */
    private fun onExportClicked(view: View) {
        openExportDialog()
    }

    /**
     * Handle the tap on the button starting the activity given by name.
     */
    private fun onMapClicked(view: View) {
        startActivityByName()
    }

    /**
     * Handle the tap on the "close" button.
     */
    private fun onCloseClicked(view: View) {
        closeSheet()
    }

    /**
     * Start the activity whose class name is given by a string resource.
     */
    private fun startActivityByName() {
        try {
            val context = requireContext()
            // The target class name comes from a string resource. If that class is missing, the
            // error is logged and nothing is started.
            val clz = Class.forName(context.getString(StringIds2.k4))
            startActivity(Intent(context, clz))

        } catch (e: ClassNotFoundException) {
            Logger.logException(e)
        }
    }

    /**
     * Draws the map's location overlay into the icon view,
     * using [iconSize] for the width and height.
     *
     */
    private fun loadTrackIcon() {
        // The cast throws if the host activity is not a TileMapActivity.
        val act = activity as TileMapActivity
        val overlayManager = MapEventHandler.overlayManagerOf(act)
        val locationOverlay = overlayManager?.getLocationOverlay()
        // Without a location overlay, the icon view keeps whatever image it already had.
        if (locationOverlay == null) {
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            // The bitmap is drawn on a background dispatcher, and only the finished bitmap is
            // handed back to the main thread for the view.
            val bitmap = withContext(Dispatchers.Default) {
                // Bitmap.createBitmap throws for a zero size, so this relies on onCreateView
                // having set iconSize before onResume runs.
                val b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                locationOverlay.draw(c, 0.79f)
                b
            }

            ivIcon.setImageBitmap(bitmap)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(ResourceIds.J, container, false)
        val lifecycleOwner = viewLifecycleOwner

        containerPeek = view.findViewById(AppResourceIds.m1)
        containerPeek.setOnClickListener(::openWaypointDialog)

        ivIcon = view.findViewById(AppResourceIds.p3)
        iconSize = resources.getDimensionPixelSize(DimenIds.l)

        val ilvAccuracy = view.findViewById<InlineLabelAndValueView>(AppResourceIds.A3)
        obtainViewModel().accuracyLive.observe(lifecycleOwner) { ilvAccuracy.setValueText(it) }

        val ilvSatStatus = view.findViewById<InlineLabelAndValueView>(AppResourceIds.B3)
        obtainViewModel().gpsStatusLive.observe(lifecycleOwner) { ilvSatStatus.setLabelText(it) }
        obtainViewModel().satCountLive.observe(lifecycleOwner) { ilvSatStatus.setValueText(it) }

        val ilvNetDist = view.findViewById<InlineLabelAndValueView>(AppResourceIds.G3)
        // A placeholder is shown until the first distance arrives. A later null value brings the
        // placeholder back.
        ilvNetDist.setValueText(getString(CommonStrings.Z))
        obtainViewModel().networkDistanceLive.observe(lifecycleOwner) {
            ilvNetDist.setValueText(it ?: getString(CommonStrings.Z))
        }

        val tvOrientationAdd = view.findViewById<TextView>(AppResourceIds.L6)
        obtainViewModel().networkNameLive.observe(lifecycleOwner) {
            // A null name hides the view with GONE, so it takes no layout space. A non-null name
            // shows it again.
            if (it != null) {
                tvOrientationAdd.text = it
                tvOrientationAdd.makeVisible()
            } else {
                tvOrientationAdd.visibility = View.GONE
            }
        }

        val tvTime = view.findViewById<TextView>(AppResourceIds.O6)
        obtainViewModel().timeLive.observe(lifecycleOwner) {
            tvTime.text = it
        }

        val tvProvider = view.findViewById<TextView>(AppResourceIds.G6)
        obtainViewModel().providerLive.observe(lifecycleOwner) {
            tvProvider.text = it
            // Every provider change also reports a status change, after the text has been updated.
            onStatusChanged()
        }

        val tvCoords = view.findViewById<TextView>(AppResourceIds.s6)
        obtainViewModel().coordsLive.observe(lifecycleOwner) {
            tvCoords.text = it
        }

        view.findViewById<Button>(AppResourceIds.o0).setOnClickListener(::onAddWaypointClicked)
        view.findViewById<Button>(AppResourceIds.u0).setOnClickListener(::onExportClicked)
        view.findViewById<Button>(AppResourceIds.t0).setOnClickListener(::onMapClicked)
        view.findViewById<Button>(AppResourceIds.H).setOnClickListener(::onCloseClicked)

        // The fragment's result is pushed into the shared view model only after all observers
        // above are registered.
        getResult()?.also {
            obtainViewModel().setLocation(it)
        }

        return view
    }

    override fun onTrackingServiceBound(service: TrackingService.TrackingBinder) {
        super.onTrackingServiceBound(service)
        // The listener is added on every bind and removed in onPause. If the service is no longer
        // bound, trackingService() returns null and removal is skipped.
        service.addListener(trackingListener)
    }

    override fun onPause() {
        trackingService()?.removeListener(trackingListener)
        super.onPause()
    }

    override fun onDestroyView() {
        lookupJob?.cancel()
        lookupJob = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        loadTrackIcon()
    }

    /**
     * Opens the [AddWaypointFromMapActivity] for the current point,
     * looking up a name for it first if the device is online.
     *
     * @return "false" if there is no current point.
     */
    private fun tryAddWaypoint(): Boolean {
        val wp: Waypoint = obtainViewModel().getCurrentPoint() ?: return false

        val act = requireActivity()

        // When the rating prompt is shown, navigation is abandoned for this tap, but true is still
        // returned because a point exists.
        if (AppStorageHelper.maybeShowRatingPrompt(act)) {
            return true
        }

        val ctx = act.applicationContext

        val isOnline = ConnectivityHelper.isOnline(ctx)

        // Online, a name is looked up on the IO dispatcher while a progress fragment is shown.
        // Offline, the activity opens straight away with the waypoint unchanged.
        if (isOnline) {
            lookupJob = CoroutineScope(Dispatchers.Main).launch {
                (act as TileMapActivity).showProgressFragment(getString(CommonStrings.b0))
                val name = try {
                    withContext(Dispatchers.IO) {
                        PhotonReverseGeocoder().reverseLookup(wp)
                    }
                } finally {
                    // The progress fragment is dismissed before the activity opens, whatever the
                    // lookup returned, and also when the lookup is cancelled.
                    act.dismissProgressFragment()
                }

                // A failed or empty lookup leaves the waypoint's existing name in place.
                if (name != null) {
                    wp.name = name
                }
                openAddWaypointActivity(act, wp)
            }
        } else {
            openAddWaypointActivity(act, wp)
        }
        return true
    }

    /**
     * Opens a dialog fragment for the current point.
     */
    private fun openExportDialog() {
        val wp: Waypoint = obtainViewModel().getCurrentPoint() ?: return

        val act = requireActivity()

        val f = ExportDialogFragment()
        f.arguments = Bundle().apply {
            putInt("dbItemType", 0)
            // The single waypoint is passed as a one-item list.
            putParcelableArrayList("tmpWPs", arrayListOf(wp))
        }
        DialogHelper.showFragment(act, f)
    }

    /**
     * Opens the [AddWaypointFromMapActivity] with the waypoint given.
     *
     * @param wp [Waypoint]
     */
    private fun openAddWaypointActivity(act: Activity, wp: Waypoint) {
        val i = Intent(act, AddWaypointFromMapActivity::class.java)
        i.putExtra("wp", wp)
        act.startActivity(i)
        // The sheet is closed only after the activity has been started.
        closeSheet()
    }

    fun updateFeatureInfo(ctx: Context, featureInfo: Location) {
        obtainViewModel().setLocation(featureInfo)
    }

}
