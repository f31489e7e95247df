/*
 * Shows one waypoint in a map bottom sheet. It reads the row whose id arrives in the "featureId"
 * argument from the waypoint database and fills in the icon or photo thumbnail, name, description,
 * elevation, distance, bearing and coordinates. Buttons then pin, share, navigate to, edit, export
 * or close it. The fragment listens for database changes between onCreateView and onDestroyView
 * and redraws the shown waypoint when its row changes. Thumbnails that load later come back
 * through onThumbnailLoaded. selectedWaypoint is the state most handlers read, and stays null
 * until loadWaypoint finds a row.
 */
package app.waypoint

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackingPermissionHelper
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.ui.WayPointThumbnailCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog2.ConfirmDialog
import app.dialog2.ExportDialogFragment
import app.routes.WaypointDatabase
import app.waypoints.WaypointOverlay
import app.geo.ActivityState
import app.geo.ConnectivityHelper
import app.geo.DialogHelper
import app.geo.DistanceCalculator
import app.geo.LocationUtil
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.PhotoHelper
import app.geo.UnitConverter
import app.geo.openInMaps
import app.geo.openNavigation
import app.geo.openStreetView
import model.setTextOrHide
import sensors.Waypoint
import theme.CommonStrings
import java.io.File

/**
 * Receives waypoint change callbacks as a TrackChangeListener and late photo bitmaps as a
 * ThumbnailListener. The sheet behaviour, dismissal and refresh hooks come from
 * BaseResultFragment.
 */
class WaypointFragment : BaseResultFragment<Long>(),
    TrackChangeListener,
    WayPointThumbnailCache.ThumbnailListener {

    private lateinit var wpMan: WaypointDatabase
    private lateinit var mapIcons: MapIconProvider
    /**
     * Built with this fragment as its listener, so bitmaps that are not ready at once are
     * delivered to onThumbnailLoaded.
     */
    private lateinit var waypointThumbProvider: WayPointThumbnailCache

    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvBearing: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btGoto: Button
    private lateinit var btRoute: Button
    private lateinit var btWeather: Button
    private lateinit var btShare: Button
    private lateinit var btMore: Button
    private lateinit var btClose: Button
    private lateinit var btPinned: Button

    /**
     * Null until loadWaypoint finds the requested id. Almost every button handler does nothing
     * while it is null.
     */
    private var selectedWaypoint: Waypoint? = null

    private val distanceCalculator = DistanceCalculator()

    /**
     * Set true once a photo thumbnail is on ivIcon, either at once in showWaypoint or later
     * through onThumbnailLoaded. Icon taps only look for a photo after that.
     */
    private var thumbReady = false

    override fun onThumbnailLoaded(itemId: Long, bmp: Bitmap) {
        // The callback can arrive after the fragment has left its activity. Without this guard it
        // would touch a view hierarchy that is no longer shown.
        if (!isAdded || !ActivityState.isActive(activity)) return
        ivIcon.setImageBitmap(bmp)
        thumbReady = true

        Logger.debug("thumbReady")
    }

    /**
     * The database, icon provider and thumbnail cache are created here, before onCreateView,
     * because view setup and loadWaypoint use them straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        wpMan = WaypointDatabase.getInstance(ctx)
        mapIcons = MapIconProvider(ctx)
        waypointThumbProvider = WayPointThumbnailCache(ctx, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val view = inflater.inflate(ResourceIds.layoutWaypoint, container, false)
        containerPeek = view.findViewById(AppResourceIds.containerPeek)
        ivIcon = view.findViewById(AppResourceIds.ivIcon)
        tvName = view.findViewById(AppResourceIds.tvName)
        tvDesc = view.findViewById(AppResourceIds.tvDesc)
        tvElevation = view.findViewById(AppResourceIds.tvElevation)
        tvBearing = view.findViewById(AppResourceIds.tvBearing)
        tvDistance = view.findViewById(AppResourceIds.tvDistance)
        coordsContainer = view.findViewById(AppResourceIds.coordsContainer)
        tvCoords = view.findViewById(AppResourceIds.tvCoords)
        tvCoordsPlugin = view.findViewById(AppResourceIds.tvCoordsPlugin)
        btGoto = view.findViewById(AppResourceIds.btGoto)
        btShare = view.findViewById(AppResourceIds.btShare)
        btShare.setOnClickListener {
            showShareDialog()
        }
        btRoute = view.findViewById(AppResourceIds.btRoute)
        btWeather = view.findViewById(AppResourceIds.btWeather)
        btPinned = view.findViewById(AppResourceIds.btPinned)
        // The pin flag is flipped in memory and the button updated at once. The write to the
        // database runs afterwards on the IO dispatcher.
        btPinned.setOnClickListener {
            selectedWaypoint?.let { waypoint ->
                waypoint.isPinned = !waypoint.isPinned
                updatePinnedButton(waypoint)
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        wpMan.save(waypoint)
                    }
                }
            }
        }
        btClose = view.findViewById(AppResourceIds.btClose)

        ActivityRegistry.get(context).register()

        // -1 marks a missing argument. In that case no waypoint is loaded and every field keeps
        // its layout default.
        val wpId = arguments?.getLong("featureId", -1L) ?: -1L
        val ctx: Context = requireContext()

        if (wpId != -1L) {
            ivIcon.setOnClickListener {
                if (thumbReady) {
                    wpMan.photosFor(wpId).firstOrNull()?.let {
                        val file = File(it.path)
                        val uri = PhotoHelper.getShareUri(ctx, file)

                        PhotoHelper.viewImage(ctx, uri)
                    }
                }
            }
            loadWaypoint(ctx, wpId)
        }

        // View.setOnClickListener keeps a single listener, so this one is in effect: a tap on the
        // icon opens the first photo once the thumbnail is ready, otherwise the editor.
        ivIcon.setOnClickListener {
            // Looks up the photo list on the main thread on each tap. A photo found there is
            // opened through a share URI built from its file path. With no thumbnail or no photo,
            // the tap opens the editor instead.
            val photo = if (thumbReady) wpMan.photosFor(wpId).firstOrNull() else null
            if (photo != null) {
                PhotoHelper.viewImage(ctx, PhotoHelper.getShareUri(ctx, File(photo.path)))
            } else {
                selectedWaypoint?.let {
                    openEditWaypoint()
                }
            }
        }

        btMore = view.findViewById(AppResourceIds.btMore)
        btMore.setOnClickListener {
            // The second argument of each add is the item id that the when below switches on. All
            // orders are 0, so items appear in insertion order. Some titles are passed as resource
            // ids and others as resolved strings; Menu.add accepts both.
            PopupMenu(ctx, btMore).apply {
                menu.apply {
                    add(0, 1, 0, StringIds.edit)
                    add(0, 0, 0, CommonStrings.details)
                    add(0, 6, 0, CommonStrings.open)
                    add(0, 3, 0, getString(StringIds.openInMaps))
                    add(0, 5, 0, getString(StringIds.navigate))
                    add(0, 2, 0, StringIds.settings)
                }
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        0 -> {
                            selectedWaypoint?.let { openWaypointDetails(it) }
                            true
                        }
                        1 -> {
                            openEditWaypoint()
                            true
                        }
                        2 -> {
                            startActivity(
                                Intent(
                                    activity,
                                    V11MapWaypointsPreferenceActivity::class.java
                                )
                            )
                            true
                        }
                        3 -> {
                            selectedWaypoint?.let {
                                it.openInMaps(ctx)
                            }
                            true
                        }
                        4 -> {
                            selectedWaypoint?.let {
                                it.openStreetView(ctx)
                            }
                            true
                        }
                        5 -> {
                            selectedWaypoint?.let {
                                it.openNavigation(ctx)
                            }
                            true
                        }
                        6 -> {
                            // The confirm dialog carries a title, an action code and a returnData
                            // intent holding the waypoint id, so whatever handles the confirmation
                            // knows which waypoint to export.
                            val exportDlg = ConfirmDialog()
                            val args = Bundle()
                            args.putString(
                                "title",
                                getString(StringIds.exportTitle, getString(CommonStrings.export))
                            )
                            args.putInt("action", 34543)
                            val returnData = Intent()
                            returnData.putExtra("wpId", wpId)
                            args.putParcelable("returnData", returnData)
                            exportDlg.arguments = args
                            DialogHelper.showDialog(activity, exportDlg)
                            true
                        }
                        else -> false
                    }
                }
            }.show()
        }

        // Paired with removeListener in onDestroyView, so database callbacks only reach this
        // fragment while its views exist.
        wpMan.addListener(this)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        wpMan.removeListener(this)
    }

    /**
     * Once the peek container is laid out, the peek height is its measured height plus the dimenH
     * margin. Before layout the fixed dimenS size is used. showWaypoint posts a recompute so the
     * measured branch is taken after layout.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(DimenIds.dimenH)
        } else {
            resources.getDimensionPixelSize(DimenIds.dimenS)
        }
    }

    /**
     * The map focus is cleared before the base class handles hiding, so the waypoint is no longer
     * highlighted once the sheet is gone.
     */
    override fun onSheetHidden() {
        clearWaypointOverlay()

        super.onSheetHidden()
    }

    /**
     * Only acts when the host is a BaseMapActivity2 with overlay manager 0. Focus is cleared only
     * if overlay 2 is ready, but the map is redrawn whenever the manager exists.
     */
    override fun clearWaypointOverlay() {
        val mapActivity = activity
        if (mapActivity is BaseMapActivity2) {
            mapActivity.getOverlayManager(0)?.let { om ->
                // overlay id 2 holds the waypoints
                if (om.isOverlayReady(2)) {
                    (om.getOverlay(2) as WaypointOverlay).setFocused(null)
                }
                mapActivity.mapView.redraw()
            }
        }
    }

    /**
     * The button turns into a stop control when the tracking service's current track id equals the
     * selected waypoint's id. For example, track 42 with waypoint 42 gives a selected button
     * reading stop tracking. The click listener is replaced on each call, and nothing changes when
     * there is no tracking service.
     */
    override fun updateGotoButton() {
        getTrackingService()?.let { trackingService ->
            val currentTrackId = trackingService.currentTrackId
            val wp = selectedWaypoint
            if (wp != null && currentTrackId == wp.id) {
                btGoto.isSelected = true
                btGoto.setText(StringIds.stopTracking)
                btGoto.setOnClickListener {
                    stopTrackingService()
                }
            } else {
                btGoto.isSelected = false
                btGoto.setText(StringIds.goTo)
                btGoto.setOnClickListener {
                    gotoWaypoint()
                }
            }
            btGoto.isEnabled = true
        }
    }

    /**
     * Reacts only to WAYPOINT updates that include the shown id. The cache is cleared first so the
     * edited photo is not served from an old entry. showWaypoint redraws header fields only, so
     * distance, bearing and coordinates keep their earlier values. If the row no longer exists,
     * the old waypoint stays selected.
     */
    override fun onItemsUpdated(type: TrackChangeListener.ChangeType, ids: LongArray) {
        if (type != TrackChangeListener.ChangeType.WAYPOINT) return
        val selected = selectedWaypoint ?: return
        if (ids.contains(selected.id)) {
            val updated = wpMan.getWaypoint(selected.id)
            if (updated != null) {
                context?.let { ctx ->
                    waypointThumbProvider.clearCache()   // thumbnail bust
                    showWaypoint(ctx, updated)           // icon, name, description, elevation
                }
                selectedWaypoint = updated
            }
        }
    }

    /**
     * Any waypoint change refreshes state, whatever ids it lists, but only while the fragment is
     * added.
     */
    override fun onItemsChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {
        if (type == TrackChangeListener.ChangeType.WAYPOINT && isAdded) {
            refreshState()
        }
    }

    /**
     * Tries the photo thumbnail first. When the cache reports it shown, thumbReady is set at once.
     * Otherwise the map icon for iconType is used, and a missing icon or drawable hides the image
     * view. Elevation reads as the elevation label, ": ", then the formatted meters.
     */
    private fun showWaypoint(ctx: Context, wp: Waypoint) {
        if (!waypointThumbProvider.showPhotoThumbnail(wp, ivIcon)) {
            mapIcons.getIcon(wp.iconType)?.iconRes?.let { iconRes ->
                ContextCompat.getDrawable(ctx, iconRes)?.let { drawable ->
                    ivIcon.setImageDrawable(drawable)
                    ivIcon.visibility = View.VISIBLE
                } ?: run {
                    ivIcon.visibility = View.GONE
                }
            } ?: run {
                ivIcon.visibility = View.GONE
            }
        } else {
            thumbReady = true
        }
        tvName.text = wp.name

        tvDesc.setTextOrHide(wp.description)

        if (wp.hasElevation()) {
            StringBuilder(getString(StringIds.elevation)).apply {
                append(": ")
                append(UnitConverter.formatMeters(wp.elevation, null).format(ctx))
            }.apply {
                tvElevation.text = toString()
                tvElevation.visibility = View.VISIBLE
            }
        } else {
            tvElevation.visibility = View.GONE
        }

        // Posted so the peek height is computed after the new text has been laid out. Context is
        // checked again because the fragment may detach before the post runs.
        tvName.post {
            context?.let { ctx ->
                getBottomSheetBehavior()?.peekHeight = getPeekHeight(ctx)
            }
        }
        updatePinnedButton(wp)
    }

    /**
     * Uses the same "wp.coords" preference, default true, as loadWaypoint. When it is off,
     * tvCoordsPlugin is left as the layout set it.
     */
    private fun bindCoordsPlugin(ctx: Context, wp: Waypoint) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (prefs.getBoolean("wp.coords", true)) {
            val pluginAvailable = ConnectivityHelper.isPluginAvailable(ctx)
            showCoordsPlugin(ctx, wp.coordinates, tvCoordsPlugin, pluginAvailable)
        }
    }

    /** With a coordinates plugin, [tv] shows [coords] and a tap hands them to the plugin; else it is hidden. */
    private fun showCoordsPlugin(ctx: Context, coords: String, tv: TextView, available: Boolean) {
        tv.visibility = if (available) View.VISIBLE else View.GONE
        if (!available) return
        tv.text = coords
        tv.setOnClickListener {
            ctx.startActivity(Intent(ConnectivityHelper.ACTION_COORDS_PLUGIN).putExtra("coords", coords))
        }
    }

    /**
     * Reads the waypoint synchronously. An unknown id leaves every view unchanged but still clears
     * selectedWaypoint and refreshes the header.
     */
    fun loadWaypoint(ctx: Context, featureId: Long) {
        val wp = wpMan.getWaypoint(featureId)
        wp?.let {
            showWaypoint(ctx, it)

            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val lastLocation = LocationUtil.getCurrentLocation(ctx)
            if (lastLocation != null) {
                // Distance is measured from the waypoint to the last known location. Bearing runs
                // the other way, from the location to the waypoint, and is shown only when
                // "wp.bear" is true (default false). With no location, the distance is hidden and
                // the bearing view keeps its previous visibility.
                distanceCalculator.distanceTo(it.geoPoint, lastLocation).let { fr ->
                    tvDistance.text = UnitConverter.formatDistance(fr, null).format(ctx)
                    tvDistance.visibility = View.VISIBLE
                }
                if (prefs.getBoolean("wp.bear", false)) {
                    distanceCalculator.bearingTo(lastLocation, it.geoPoint).let { b ->
                        tvBearing.text = StringBuilder(getString(StringIds.bearing)).apply {
                            append(": ")
                            append(
                                UnitConverter.formatBearing(b.toFloat(), null).formatWithValue(
                                    ctx,
                                    MeasureValue.NameStyle.NORMAL
                                )
                            )
                        }.toString()
                        tvBearing.visibility = View.VISIBLE
                    }
                } else {
                    tvBearing.visibility = View.GONE
                }
            } else {
                tvDistance.visibility = View.GONE
            }

            if (prefs.getBoolean("wp.coords", true)) {
                coordsContainer.visibility = View.VISIBLE
                // Coordinates are formatted in the format chosen in preferences, from the same
                // prefs object.
                val coordsFormat = CoordFormatFactory.createFromPrefs(ctx, prefs)
                tvCoords.text = coordsFormat.formatDefault(ctx, it.geoPoint)
            } else {
                coordsContainer.visibility = View.GONE
            }

            btWeather.visibility = View.GONE

            // Closing removes an unpinned waypoint from overlay 2, and drops the overlay when it
            // becomes empty. A pinned waypoint stays on the map. The id removed is the featureId
            // captured when this listener was set. refreshState runs in both cases, but only
            // inside a BaseMapActivity2.
            btClose.setOnClickListener {
                (activity as? BaseMapActivity2)?.let { mapActivity ->
                    selectedWaypoint?.let { sWp ->
                        if (!sWp.isPinned) {
                            mapActivity.getOverlayManager(0)?.let { overlayManager ->
                                (overlayManager.getOverlay(2) as WaypointOverlay?)?.let { wpOvl ->
                                    wpOvl.removeById(featureId)
                                    if (wpOvl.getWaypointCount() == 0) {
                                        overlayManager.removeOverlay(2)
                                    }
                                }
                            }
                            mapActivity.mapView.redraw()
                        }
                    }

                    refreshState()
                }
            }

            bindCoordsPlugin(ctx, it)
        }
        // Assigned after the views are filled, and also when the lookup returned null. Handlers
        // that check selectedWaypoint therefore stop working for an unknown id.
        selectedWaypoint = wp
        refreshHeader()
    }

    /**
     * The editor receives the id under "wpId", while the details screen uses "wp.id". The sheet is
     * dismissed after the activity starts.
     */
    private fun openEditWaypoint() {
        selectedWaypoint?.let { waypoint ->
            activity?.startActivity(
                Intent(context, EditWaypointActivity::class.java).apply {
                    putExtra("wpId", waypoint.id)
                }
            )
            dismissSheet()
        }
    }

    private fun openWaypointDetails(waypoint: Waypoint) {
        activity?.startActivity(
            Intent(
                context,
                WaypointDetailsActivity::class.java
            ).apply { putExtra("wp.id", waypoint.id) }
        )
        dismissSheet()
    }

    private fun stopTrackingService() {
        getTrackingService()?.stop()
        refreshState()
    }

    /**
     * Navigation starts only when the host is a BaseMapActivity2 with a bound tracking service.
     * The sheet is dismissed and the goto button refreshed in every case.
     */
    private fun gotoWaypoint() {
        val wp = selectedWaypoint ?: return
        val mapActivity = requireActivity()
        if (mapActivity is BaseMapActivity2) {
            mapActivity.trackingService?.let { binder ->
                TrackingPermissionHelper.startWaypointNavigation(mapActivity, binder, wp)
            }
        }
        dismissSheet()
        updateGotoButton()
    }

    /**
     * Button state follows the waypoint passed in, not selectedWaypoint. This lets showWaypoint
     * call it before selectedWaypoint is assigned.
     */
    private fun updatePinnedButton(waypoint: Waypoint) {
        btPinned.isSelected = waypoint.isPinned
        btPinned.setText(if (waypoint.isPinned) CommonStrings.unpin else CommonStrings.pin)
    }

    /**
     * Hands the export dialog the waypoint id as a one-element array under "dbItemIDs", with
     * "dbItemType" 0, then dismisses the sheet.
     */
    private fun showShareDialog() {
        val waypoint = selectedWaypoint ?: return
        val activity = requireActivity()
        val exportDialog = ExportDialogFragment()
        val arguments = Bundle().apply {
            putInt("dbItemType", 0)
            putLongArray("dbItemIDs", longArrayOf(waypoint.id))
        }
        exportDialog.arguments = arguments

        DialogHelper.showDialog(activity, exportDialog)
        dismissSheet()
    }

    companion object
}
