/*
 * Shows one route's details (name, description, distance, point counts, start and end coordinates,
 * travel-time estimates at three editable speeds, an elevation profile and a map preview) and lets
 * the user simulate walking along it. The route id arrives in the fragment arguments.
 * loadRouteData reads the route and its points on the IO dispatcher and fills the views on the
 * main thread, then takes elevation data from a cache or builds it from the track points. The walk
 * feature is built the first time its panel is expanded: a PathInterpolator turns a distance into
 * a point, and the seekbar, a self-rescheduling Handler loop, the map marker and the profile
 * cursor all share the mutable pointOnPath and currentDist. Name, description and speed edits go
 * through dialogs, whose results come back in onDialogPositive and onTextEntered.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.Marker
import com.miberen.mapapp.ui.MultiplyButton
import sensors.BoundingBox
import sensors.ElevationDataSet
import sensors.GeoPoint
import sensors.RouteInfo
import app.dialog2.ConfirmDialog as ConfirmDialogFragment
import app.dialog2.EnterMultiTextDialogFragment
import dialog.EnterTextDialogFragment
import dialog.GeoPointDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.ConnectivityHelper
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.GeoUtils
import app.geo.PathInterpolator
import app.geo.PathPoint
import app.geo.UnitConverter
import app.geo.ViewAnimator2
import app.geo.openInMaps
import layers.MarkerOverlay
import app.routes.ElevationDataSource
import app.routes.RouteStore
import java.util.ArrayList
import java.util.HashMap

/**
 * Set to View.GONE, so hidden views also give up their layout space. It is used for the walk panel
 * and its expand button.
 */
private const val HIDDEN: Int = View.GONE

/**
 * Fragment that shows details of a route like its distance and elevation profile and opens the map view with the route.
 */
class RouteDetailFragment : Fragment(),
    View.OnClickListener,
    EnterTextDialogFragment.EnterTextDialogListener,
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    TileMapPreviewFragment.MapPreviewListener {

    /**
     * Maps each clickable label container to a request code: 0 for the name, 1 for the
     * description, and 2 to 4 for the three speed labels. onClick reads the code back, and the
     * same number becomes the dialog action code.
     */
    private val viewActions = HashMap<View, Int>()

    private lateinit var coordProv: CoordinateFormatter

    private lateinit var dateUtils: DateFormatter

    /**
     * Route storage used for every read and for the name and description update. It is assigned in
     * onCreate, so nothing may use it before that.
     */
    private lateinit var routeManager: RouteStore

    /**
     * Reusable output of calcPointOnPath. The seekbar listener, the walk loop and the first walk
     * setup all overwrite it, and the marker, its label and the profile cursor read it straight
     * afterwards.
     */
    private val pointOnPath = PathPoint()

    private var routeId = 0L
    /**
     * Stays null until loadRouteData finishes. Several methods dereference it with !!, so they
     * must only run after loading.
     */
    private var route: RouteInfo? = null
    /**
     * Route points as returned by the store; the first and last give the start and end
     * coordinates, and they also set the map bounding box.
     */
    private var routePoints: ArrayList<GeoPoint>? = null
    /**
     * Loaded only for routes that report track points. When present, they take precedence over
     * routePoints for the drawn map path, the walk path and the built elevation profile.
     */
    private var routeTrackPoints: ArrayList<GeoPoint>? = null

    // data related to the walking part
    private var walkPath: PathInterpolator? = null
    /**
     * Computes the travel-time estimates shown in the three ET rows.
     */
    private val estimator = TravelTimeEstimator()
    /**
     * Created on the first play press and kept afterwards. Its message 0 drives the walk loop on
     * the main looper.
     */
    private var walkHandler: Handler? = null
    /**
     * walkPlaying flips on every play press. walkStopped is set by seekbar drags, pauses and
     * collapsing the panel, and the loop checks it after each tick to decide whether to end.
     */
    private var walkPlaying = false
    private var walkStopped = false
    /**
     * Distance along the walk path, in the same units as path.totalLength and the seekbar
     * progress.
     */
    private var currentDist = 0.0
    /**
     * Set once the walk path, marker and seekbar range have been built, so later expands only
     * toggle the panel.
     */
    private var dataLoaded = false
    /**
     * Default speeds for the three estimate rows. onCreate may replace them from preferences, and
     * onTextEntered stores new values in meters per second.
     */
    private var speed0: Float = UnitConverter.convert(1.3888888359069824, 0).toFloat() // meters/second
    private var speed1: Float = UnitConverter.convert(4.166666507720947, 0).toFloat()
    private var speed2: Float = UnitConverter.convert(8.333333015441895, 0).toFloat()
    /**
     * Kept from onCreate for saveSpeed. It is null when the fragment had no activity at that
     * point.
     */
    private var preferences: SharedPreferences? = null

    /**
     * A new connector is created in each onResume and unbound in onPause; openRouteView needs its
     * bound service.
     */
    private var watcher: TrackingServiceConnector? = null

    // target on the map
    private var walkMarker: MarkerOverlay.Marker? = null

    // views
    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDist: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvStartCoord: TextView
    private lateinit var tvEndCoord: TextView
    private lateinit var walkContainer: View
    private lateinit var tvWalkDist: TextView
    private lateinit var seekbarWalk: SeekBar
    private lateinit var rootView: View
    private lateinit var btPlayWalk: ImageButton
    private lateinit var tvET0Label: TextView
    private lateinit var tvET0: TextView
    private lateinit var tvET1Label: TextView
    private lateinit var tvET1: TextView
    private lateinit var tvET2Label: TextView
    private lateinit var tvET2: TextView
    private lateinit var tvElevGainLoss: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltDataSource: TextView
    private lateinit var viewFlipperElevProfile: ViewFlipper
    private lateinit var elevView: ElevationProfileView
    private lateinit var tvXYScale: TextView
    private lateinit var elevContainer: View
    private lateinit var btSpeedMultiply: MultiplyButton
    private lateinit var mapContainer: View
    /**
     * Cursor on the elevation profile. It is created only when the route has elevation.
     */
    private var profileCursor: Marker? = null
    /**
     * The last data set applied by setElevData; onPrepareOptionsMenu reads its source.
     */
    private var elevationDataSet: ElevationDataSet? = null

    // whether the walk panel is expanded
    private var walkExpanded = false
    private lateinit var btCollapseExpandWalk: ImageButton

    /**
     * Passed to every estimator call made by updateSpeedLabel.
     */
    private val trackPoint = TrackPoint()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true)

        val ctx = requireContext()

        dateUtils = DateFormatter(ctx)
        coordProv = CoordFormatFactory.createFromDefaultPrefs(ctx)
        routeManager = RouteStore.getInstance(ctx)

        // Speeds live in the activity's private preferences under speed0, speed1 and speed2, and
        // the inited flag chooses between writing the current values and reading the stored ones.
        // saveSpeed later writes through the same preferences object.
        val prefs = activity?.getPreferences(Context.MODE_PRIVATE)
        prefs?.let {
            if (it.getBoolean("inited", false)) {
                it.edit().apply {
                    putFloat("speed0", speed0)
                    putFloat("speed1", speed1)
                    putFloat("speed2", speed2)
                    putBoolean("inited", true)
                    apply()
                }
            } else {
                speed0 = it.getFloat("speed0", speed0)
                speed1 = it.getFloat("speed1", speed1)
                speed2 = it.getFloat("speed2", speed2)
            }
        }
        preferences = prefs
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(
            R.layout.route_detail, container, false
        )

        rootView = v.findViewById(R.id.root)
        tvName = v.findViewById(R.id.tv_name)
        // The code passed here must match the cases in onClick and onTextEntered.
        registerClickTarget(tvName, 0)
        tvDesc = v.findViewById(R.id.tv_desc)
        registerClickTarget(tvDesc, 1)
        tvDist = v.findViewById(R.id.tv_dist)
        tvPoints = v.findViewById(R.id.tv_points)
        tvStartCoord = v.findViewById(R.id.tv_start_coord)
        tvEndCoord = v.findViewById(R.id.tv_end_coord)
        tvET0Label = v.findViewById(R.id.tv_et0_label)
        registerClickTarget(tvET0Label, 2)
        tvET0 = v.findViewById(R.id.tv_et0)
        tvET1Label = v.findViewById(R.id.tv_et1_label)
        registerClickTarget(tvET1Label, 3)
        tvET1 = v.findViewById(R.id.tv_et1)
        tvET2Label = v.findViewById(R.id.tv_et2_label)
        registerClickTarget(tvET2Label, 4)
        tvET2 = v.findViewById(R.id.tv_et2)
        tvElevGainLoss = v.findViewById(R.id.tv_elev_gain_loss)
        tvAltMinMax = v.findViewById(R.id.tv_alt_min_max)
        tvAltDataSource = v.findViewById(R.id.tv_alt_data_source)
        viewFlipperElevProfile = v.findViewById(R.id.viewflipper_elev_profile)
        elevView = v.findViewById(R.id.elev_view)
        elevContainer = v.findViewById(R.id.elev_container)
        tvXYScale = v.findViewById(R.id.tv_xy_scale)

        val ctx = requireContext()
        mapContainer = v.findViewById(R.id.map_container)
        // The layout must host a TileMapPreviewFragment with this id; a fragment of any other type
        // fails the cast.
        mapPreviewFrag = childFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment

        // When no map config can be created, the map is not initialized, but the listener is still
        // set.
        mapPreviewFrag.createMapConfig(ctx)?.let {
            it.setShowZoomControls(true)
            it.setShowScaleBar(true)
            it.setShowAttribution(true)
            mapPreviewFrag.initMap(ctx, it)
        }
        mapPreviewFrag.setListener(this)

        val btElevation = v.findViewById<Button>(R.id.bt_elevation)
        btElevation.setOnClickListener { loadElevation() }

        tvWalkDist = v.findViewById(R.id.tv_walk_dist)
        btCollapseExpandWalk = v.findViewById(R.id.bt_collapse_expand_walk)
        // Stays hidden until setElevData runs, which shows it only for routes with track points.
        btCollapseExpandWalk.visibility = HIDDEN
        btCollapseExpandWalk.setOnClickListener { expandOrLoadWalk() }

        btPlayWalk = v.findViewById(R.id.bt_play_walk)
        // Selected means "not playing", and refreshPlayButtonState keeps to this rule afterwards.
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener { togglePlay() }

        btSpeedMultiply = v.findViewById(R.id.bt_speed_multiply)
        // The walk advances multiplyFactor times 0.24 per 20 ms tick. At a factor of 4 that is
        // 0.96 per tick, about 48 per second.
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = v.findViewById(R.id.walk_container)
        // walkExpanded is false on a fresh fragment, so the panel starts hidden.
        walkContainer.visibility = if (walkExpanded) View.VISIBLE else HIDDEN

        seekbarWalk = v.findViewById(R.id.seekbar_walk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are handled. updateSeekbar also moves the bar from the walk
                // loop, and reacting to those changes would stop the loop on its own tick.
                if (fromUser) {
                    val ctx = this@RouteDetailFragment.context ?: return
                    // A running walk ends after its current tick, because the loop checks
                    // walkStopped before rescheduling. The dragged position becomes the start for
                    // the next play.
                    walkStopped = true
                    refreshPlayButtonState()

                    walkPath?.calcPointOnPath(
                        progress.toDouble(), pointOnPath
                    )
                    val formatted = UnitConverter.formatDistance(
                        progress.toDouble(), null
                    ).format(ctx)

                    tvWalkDist.text = formatted

                    walkMarker?.let {
                        it.position.setPosition(pointOnPath.getPoint())
                        updateMarkerLabel(pointOnPath, formatted)
                        // Recenters the map when the marker is in follow mode or has left the
                        // visible area; otherwise the map stays put.
                        if (it.isFollowMode() || !it.isVisibleOnScreen()) {
                            mapPreviewFrag.getMapEventHandler().setMapCenter(it.position)
                        }
                    }
                    mapPreviewFrag.redraw()
                    updateWalkPosition(progress.toFloat(), pointOnPath)
                }
            }
        })

        arguments?.let {
            if (it.containsKey("routeIds")) {
                val routeIds = it.getLongArray("routeIds")
                // Only a single id loads a route. With no ids or several, route stays null and the
                // detail views stay empty.
                if (routeIds != null && routeIds.size == 1) {
                    routeId = routeIds[0]
                    loadRouteData(routeId)
                }
            }
        }

        return v
    }

    /**
     * Store the container -> request code relation and register the container of [view] for click events.
     *
     * @param view The TextView whose container becomes clickable
     * @param reqCode The code being used in the request. The request will be answered by the dialog listeners of this fragment.
     */
    private fun registerClickTarget(view: TextView, reqCode: Int) {
        // The TextView's parent becomes the click target, and the TextView is kept in the parent's
        // tag. onClick receives the container, so the map key must be the container as well.
        val labelContainer = view.parent as View
        labelContainer.tag = view
        labelContainer.setOnClickListener(this)
        viewActions[labelContainer] = reqCode
    }

    /**
     * Hide the container of the TextView.
     */
    private fun hideParent(tv: TextView) {
        (tv.parent as View).visibility = View.GONE
    }

    /**
     * Set the text of the TextView if text is *not* empty or blank, otherwise hide container of TextView.
     */
    private fun setTextOrHide(tv: TextView, text: String?) {
        // Blank means empty or whitespace only. This method never makes the container visible
        // again.
        if (text == null || text.isBlank()) {
            hideParent(tv)
        } else {
            tv.text = text
        }
    }

    /**
     * Moves the profile cursor to x = distance and y = the elevation at that point, and labels it
     * with the formatted elevation. It does nothing before the cursor exists.
     */
    private fun updateWalkPosition(currentDistance: Float, pointOnPathResult: PathPoint) {
        val ctx = context ?: return

        profileCursor?.let {
            it.update(
                currentDistance,
                pointOnPathResult.getElevation().toFloat(),
                UnitConverter.formatMeters(pointOnPathResult.getElevation(), null).format(ctx)
            )
            elevView.invalidate()
        }
    }

    /**
     * Fills one estimate row using the speed that belongs to its label. The estimate covers the
     * whole route distance with nothing travelled yet. The route must already be loaded.
     */
    private fun updateSpeedLabel(tvLabel: TextView, tvVal: TextView) {
        val ctx = context ?: return

        val speed = when (tvLabel) {
            tvET0Label -> speed0
            tvET1Label -> speed1
            tvET2Label -> speed2
            else -> 1f
        }

        val estimate = estimator.estimate(
            route!!.getDistance().toFloat(), speed, 0f, trackPoint
        )
        tvLabel.text = StringHelper.concat(
            "ET ",
            UnitConverter.formatSpeed(speed.toDouble(), null).format(ctx)
        )
        tvVal.text = UnitConverter.formatDuration(estimate.getRemainingTime(), null).format(ctx)
    }

    private fun refreshSpeedLabels() {
        updateSpeedLabel(tvET0Label, tvET0)
        updateSpeedLabel(tvET1Label, tvET1)
        updateSpeedLabel(tvET2Label, tvET2)
    }

    /**
     * The button is selected while paused or after a stop, so it shows the play state. For
     * example, after a seekbar drag walkStopped is true, so the button is selected even if
     * walkPlaying is still true.
     */
    private fun refreshPlayButtonState() {
        btPlayWalk.setSelected(!walkPlaying || walkStopped)
    }

    /**
     * Applies an elevation data set: it fills the min/max and gain/loss rows, feeds the profile
     * view and shows the source label. It then flips to the profile and shows the expand button
     * for routes with track points.
     */
    private fun setElevData(elevDataSet: ElevationDataSet) {
        this.elevationDataSet = elevDataSet

        tvAltMinMax.text = StringHelper.concat(
            UnitConverter.formatMeters(elevDataSet.minAltitude(), null),
            " / ",
            UnitConverter.formatMeters(elevDataSet.maxAltitude(), null)
        )
        tvElevGainLoss.text = StringHelper.concat(
            UnitConverter.formatMeters(elevDataSet.gain(), null),
            " / ",
            UnitConverter.formatMeters(elevDataSet.loss(), null)
        )

        elevView.setData(
            elevDataSet,
            object : ElevationDataSet.ElevationDataListener {
                override fun onLoadStarted() {
                }

                // The scale label is filled only once the profile has data, because the scale
                // string comes from the loaded view.
                override fun onLoaded(elevationDataSet: ElevationDataSet) {
                    if (elevationDataSet.hasData()) {
                        tvXYScale.text = elevView.xyScaleString
                    }
                }
            })
        tvAltDataSource.text = "${getString(R.string.elev_source)}: ${elevDataSet.getDataSourceName(requireContext())}"
        tvAltDataSource.visibility = View.VISIBLE
        // Child 1 is the profile. loadElevation shows child 0 while it requests data, and
        // loadRouteData shows child 2 when there is no elevation to display.
        viewFlipperElevProfile.displayedChild = 1

        ViewAnimator2.showWithFade(requireContext(), elevContainer)

        btCollapseExpandWalk.visibility = if (route?.hasTrackPoints() == true) View.VISIBLE else HIDDEN

        // The estimates are refreshed here because the route is known by this point.
        refreshSpeedLabels()
    }

    /**
     * Load the elevation data for the route.
     */
    private fun loadElevation() {
        // Does nothing before the route is loaded.
        route?.let { route ->
            viewFlipperElevProfile.displayedChild = 0
            val ctx = requireContext()

            ElevationDataSource.getInstance(ctx).also { ds ->
                ds.requestElevationData(route.getId(), object : ElevationDataSource.Callback {
                    override fun onResult(result: ElevationDataSource.Result) {
                        // Success leads to a second step: the result's data is turned into an
                        // ElevationDataSet on the IO dispatcher and then applied on the main
                        // thread. A null data set changes nothing.
                        if (result.getStatus() == ElevationDataSource.Result.Status.OK) {

                            CoroutineScope(
                                Dispatchers.Main
                            ).launch {
                                withContext(Dispatchers.IO) {
                                    ds.loadElevationDataSet(result.getData())
                                }?.let { elevDataSet ->
                                    if (context == null) return@launch
                                    setElevData(elevDataSet)
                                    // Rechecks the menu, because the elevation item's visibility
                                    // depends on elevationDataSet.
                                    activity?.invalidateOptionsMenu()
                                }
                            }
                        } else {
                            // Failures show the message from the result, or a generic one when it
                            // has none.
                            Toast.makeText(
                                context, result.getErrorMessage() ?: getString(R.string.unknown_error), Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
            }
        }
    }

    /**
     * The dialog reads the point from its gpoint argument.
     */
    private fun showGeoPointFragment(gp: GeoPoint) {
        val f = GeoPointDialogFragment()
        Bundle().apply {
            putParcelable("gpoint", gp)
        }.also {
            f.arguments = it
        }
        DialogHelper.showDialogFragment(this, f)
    }

    /**
     * Sets the walk marker label to the given text, adding a second line with the elevation when
     * the point has one. It does nothing before the marker exists.
     */
    private fun updateMarkerLabel(markerPoint: PathPoint, text: String) {
        val marker = walkMarker ?: return

        StringBuilder(text).apply {
            if (markerPoint.hasElevation()) {
                append("\n")
                append(getString(R.string.elevation))
                append(": ")
                append(UnitConverter.formatMeters(
                    markerPoint.getElevation(), null
                ))
            }
        }.also {
            marker.setLabel(it.toString())
        }
    }

    override fun onClick(v: View) {
        // Views not registered through registerClickTarget get -1 and match neither branch.
        val action = viewActions[v] ?: -1
        when (action) {
            0, 1 -> {
                // The focus is 1 for the description field and 0 for the name field.
                val focus = if (action == 1) 1 else 0
                // Requires a loaded route.
                RouteDialogHelper.showRouteDialog(this, route!!, action, focus)
            }

            2, 3, 4 -> {
                val speed: Float = when (action) {
                    2 -> speed0
                    3 -> speed1
                    4 -> speed2
                    else -> 1f
                }

                // The dialog is prefilled with the current speed. Its request code is the action,
                // which comes back as actionCode in onTextEntered.
                EnterTextDialogFragment().also {
                    it.arguments = Bundle().apply {
                        putString(
                            "name.hint", getString(R.string.speed_hint)
                        )

                        val formatted = UnitConverter.formatSpeed(speed.toDouble(), null)
                        putString(
                            "name.sug", formatted.value
                        )
                    }
                    it.setTargetFragment(this, action)
                    DialogHelper.showDialogFragment(this, it)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item ids 1 to 4 and 9 match the cases in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.open_route).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 0, R.string.edit_route).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 3, 0, R.string.share_route).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 4, 0, R.string.elevation_profile).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 9, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled id returns true even when route is null and nothing happens, so the event
        // counts as consumed.
        return when (item.itemId) {
            1 -> {
                route?.also {
                    openRouteView(it.getId())
                }
                true
            }

            2 -> {
                route?.also {
                    RouteDialogHelper.editRoute(requireActivity(), it.getId())
                }
                true
            }

            3 -> {
                route?.also {
                    RouteDialogHelper.exportRoute(requireActivity(), it.getId())
                }
                true
            }

            4 -> {
                loadElevation()
                true
            }

            5 -> {
                val dist = GeoUtils.calcPathLength(routePoints!!)
                val formatted = UnitConverter.formatDistance(dist, null)

                Toast.makeText(context, formatted.format(requireContext()), Toast.LENGTH_LONG).show()
                true
            }

            6 -> {
                val v = tvDesc.parent as View
                if (v.visibility == View.VISIBLE) {
                    ViewAnimator2.fadeOut(context, v)
                } else {
                    ViewAnimator2.show(requireContext(), v)
                }
                true
            }

            7 -> {
                val routeId = route?.getId() ?: -1L
                openRouteStartPoint(routeId)
                true
            }

            9 -> {
                ConfirmDialogFragment().also {
                    it.arguments = Bundle().apply {
                        putString("title", getString(R.string.delete))
                        putString("msg", getString(R.string.delete_route_msg))
                        putString("bt.pos.txt", getString(R.string.delete))
                        // The confirm dialog receives action code 9 in its arguments.
                        putInt("action", 9)
                    }
                }.also {
                    DialogHelper.showDialogFragment(this, it)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the route's first stored point in an external map and does nothing when the store
     * returns none. The menu passes -1 when no route is loaded.
     */
    private fun openRouteStartPoint(routeId: Long) {
        routeManager.getFirstPoint(routeId)?.also {
            it.openInMaps(requireContext())
        }
    }


    override fun onPause() {
        super.onPause()
        // Releases the connection that onResume created.
        watcher?.unbind()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The elevation item is visible only with a loaded route, a network connection, and either
        // no data set yet or a data set whose source is not 2.
        val item = menu.findItem(4)
        item?.isVisible = route != null &&
            ConnectivityHelper.isOnline(requireContext()) &&
            elevationDataSet?.source != 2
    }

    override fun onResume() {
        super.onResume()

        // A fresh connector is made on every resume, and its service may not be bound yet when
        // openRouteView runs.
        watcher = TrackingServiceConnector(requireContext())
    }

    private fun updateSeekbar(currentDist: Double) {
        // Truncates to a whole seekbar step; a currentDist of 12.96 shows as 12.
        seekbarWalk.progress = currentDist.toInt()
    }

    /**
     * Launches the map activity for this route only when a tracking service is bound and
     * TrackingRouteHelper allows it, then finishes the current activity. Otherwise it silently
     * does nothing.
     */
    private fun openRouteView(routeId: Long) {
        val connector = watcher ?: return
        val service = connector.boundService ?: return
        if (TrackingRouteHelper.canShowRoute(requireActivity(), service, routeId)) {
            val mapActivity = Intent(context, ActivityRegistry.getInstance(context).getMapActivityClass())
            mapActivity.apply {
                action = Intent.ACTION_VIEW
                // Single top reuses a map activity already at the top of the stack instead of
                // stacking another one.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("com.miberen.view.what", "com.miberen.view.route")
                putExtra("routeIds", longArrayOf(routeId))
            }.run {
                startActivity(this)
            }
            activity?.finish()
        }
    }

    /**
     * A tap on the map preview opens the full map for routeId without the service check that
     * openRouteView makes. routeId is 0 when no route was loaded.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val mapActivity = Intent(activity, ActivityRegistry.getInstance(context).getMapActivityClass())

        mapActivity.apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "com.miberen.view.route")
            putExtra("routeIds", longArrayOf(routeId))
        }.also {
            startActivity(it)
        }
        return true
    }

    /**
     * Validates a speed in km/h from the speed dialog. Returning false with an error set on the
     * field rejects the input; returning true accepts it.
     */
    override fun onTextEntered(actionCode: Int, editText: EditText, value: String): Boolean {
        if (value.isBlank()) {
            editText.error = getString(R.string.value_required)
            return false
        }
        val fValue: Float
        try {
            // Parses the field's current text rather than the value parameter.
            fValue = editText.text.toString()
                .toFloat()
            if (fValue <= 0) {
                editText.error = getString(R.string.invalid_speed)
                return false
            }
        } catch (e: NumberFormatException) {
            editText.error = e.localizedMessage
            return false
        }

        // km/h -> m/s
        val ms = fValue * 10f / 36f
        val key: String
        when (actionCode) {
            2 -> {
                // An unchanged speed returns true without updating the row or saving.
                if (ms == speed0) return true
                speed0 = ms
                updateSpeedLabel(tvET0Label, tvET0)
                key = "speed0"
            }

            3 -> {
                if (ms == speed1) return true
                speed1 = ms
                updateSpeedLabel(tvET1Label, tvET1)
                key = "speed1"
            }

            4 -> {
                if (ms == speed2) return true
                speed2 = ms
                updateSpeedLabel(tvET2Label, tvET2)
                key = "speed2"
            }

            else -> return true
        }
        // Reached only for codes 2 to 4, each of which assigns key.
        saveSpeed(key, ms)
        return true
    }

    private fun saveSpeed(pKey: String, speed: Float) {
        // Requires the preferences object from onCreate.
        val editor = preferences!!.edit()
        editor.putFloat(pKey, speed)
        editor.apply()
    }

    /**
     * Codes 0 and 1 come from the route dialog, where values[0] is the name and values[1] the
     * description.
     */
    override fun onDialogPositive(actionCode: Int, values: Array<String>, extra: Bundle) {
        when (actionCode) {
            0, 1 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    // Writes and then rereads the route off the main thread, so the views show
                    // what the store now holds.
                    val updatedRoute = withContext(Dispatchers.IO) {
                        val cv = ContentValues().apply {
                            put("name", values[0])
                            put("desc", values[1])
                        }
                        routeManager.updateRouteValues(routeId, cv)
                        routeManager.getRoute(routeId)
                    }
                    // A null reread leaves the fields unchanged and shows no toast.
                    updatedRoute?.also {
                        route = it

                        tvName.text = it.getName()
                        val descContainer = tvDesc.parent as View
                        // An empty description fades its container out; otherwise the container is
                        // shown again with the new text.
                        if (!it.getDescription().isNullOrBlank()) {
                            tvDesc.text = it.getDescription()
                            ViewAnimator2.show(requireContext(), descContainer)
                        } else {
                            ViewAnimator2.fadeOut(
                                this@RouteDetailFragment.context,
                                descContainer
                            )
                        }
                        Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Loads everything for one route in stages, switching to IO for each store read and back to
     * the main thread for the views.
     */
    private fun loadRouteData(routeId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            route = withContext(Dispatchers.IO) {
                routeManager.getRoute(routeId)
            }
            // Returns early if the route is missing or the fragment was detached during the read.
            val route = route ?: return@launch
            val ctx = context ?: return@launch
            activity?.invalidateOptionsMenu()

            val name = route.getName()
            activity?.title = StringHelper.concat(getString(R.string.route), " \"", name, "\"")

            tvName.text = name
            setTextOrHide(tvDesc, route.getDescription())

            tvDist.text = UnitConverter.formatDistance(route.getDistance(), null).format(ctx)

            refreshSpeedLabels()

            // Reads the points, and the track points when the route has them, on IO. The bounding
            // box spans routePoints only and is empty when none were read.
            val bbox = withContext(Dispatchers.IO) {
                val loadedPoints = routeManager.getPoints(routeId)
                routePoints = loadedPoints
                if (route.hasTrackPoints()) {
                    routeTrackPoints = routeManager.getContour(routeId)
                }
                if (loadedPoints != null) BoundingBox.fromPoints(loadedPoints) else BoundingBox.createEmpty()
            }

            // Example: 20 points with 350 track points shows "20 / 350"; without track points it
            // shows only "20".
            val pointsInfo = StringBuilder()
            pointsInfo.append(route.getPointCount().toString())
            if (routeTrackPoints != null) {
                pointsInfo.append(" / ")
                pointsInfo.append(routeTrackPoints?.size.toString())
            }
            tvPoints.text = pointsInfo.toString()

            val points = routePoints ?: return@launch
            // The map draws the track points when present, else the route points, within the box
            // of the route points.
            mapPreviewFrag.showPath(bbox, routeTrackPoints ?: points)
            ViewAnimator2.showWithFade(ctx, mapContainer)

            val start = points.firstOrNull()
            if (start != null) {
                tvStartCoord.text = coordProv.formatPlace(start, null)
                tvStartCoord.setOnClickListener { showGeoPointFragment(start) }
            } else {
                hideParent(tvStartCoord)
            }

            val end = points.lastOrNull()
            if (end != null) {
                tvEndCoord.text = coordProv.formatPlace(end, null)
                tvEndCoord.setOnClickListener { showGeoPointFragment(end) }
            } else {
                hideParent(tvEndCoord)
            }

            // A cached data set takes priority and ends the loading here.
            val cachedElevData = ElevationDataSource.getInstance(ctx).getCachedElevationDataSet(routeId)
            if (cachedElevData != null) {
                setElevData(cachedElevData)
                return@launch
            }

            val trackPoints = routeTrackPoints
            // Without track points there is nothing to build a profile from, so child 2 is shown.
            if (trackPoints.isNullOrEmpty()) {
                viewFlipperElevProfile.displayedChild = 2
                return@launch
            }

            val elevDataSet = withContext(Dispatchers.IO) {
                ElevationDataSet().apply {
                    setPoints(trackPoints, null)
                    setElevationSource(route.getElevationSource())
                }
            }
            if (elevDataSet.hasData()) {
                setElevData(elevDataSet)
            } else {
                viewFlipperElevProfile.displayedChild = 2
            }
        }
        // Runs right after launch, before the coroutine has loaded the route; the call inside the
        // coroutine refreshes the menu again once the route is known.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Starts, resumes or pauses the simulated walk along the route.
     */
    private fun togglePlay() {
        // The flag is flipped first. The pause branch is taken only for a walk that was playing
        // and not stopped; when walkStopped is already true, any press takes the start branch and
        // resumes from the seekbar position.
        walkPlaying = !walkPlaying
        if (!walkPlaying && !walkStopped) {
            walkStopped = true
            walkHandler?.removeMessages(0)
        } else {
            // Keeps the screen on while walking; stopWalk clears this again.
            rootView.keepScreenOn = true
            // Starts from the seekbar position, so a drag sets where the walk resumes.
            currentDist = seekbarWalk.progress.toDouble()

            if (walkHandler == null) {
                walkHandler = object : Handler(Looper.getMainLooper()) {
                    // Ends the loop: drops any queued tick, marks the walk as not playing and lets
                    // the screen turn off.
                    private fun stopWalk() {
                        removeMessages(0)
                        walkPlaying = false
                        refreshPlayButtonState()
                        rootView.keepScreenOn = false
                    }

                    override fun handleMessage(msg: Message) {
                        val ctx = context ?: return

                        // Distance added per tick; a factor of 4 gives 0.96.
                        val distStep = btSpeedMultiply.multiplyFactor * 0.24
                        // Without a path the loop ends without rescheduling.
                        val path = walkPath ?: return

                        path.calcPointOnPath(
                            currentDist, pointOnPath
                        )

                        val walkDistFormatted = UnitConverter.formatDistance(currentDist, null).format(ctx)

                        tvWalkDist.text = walkDistFormatted
                        path.calcPointOnPath(currentDist, pointOnPath)

                        walkMarker?.let {
                            it.position.setPosition(pointOnPath.getPoint())
                            updateMarkerLabel(pointOnPath, walkDistFormatted)
                            updateSeekbar(currentDist)
                            val mapView = mapPreviewFrag.getMapEventHandler()
                            mapView.setMapCenter(it.position)
                            mapView.redraw()
                        }

                        updateWalkPosition(currentDist.toFloat(), pointOnPath)

                        // The distance is advanced after drawing, so the first tick shows the
                        // starting position.
                        currentDist += distStep
                        if (!walkStopped) {
                            // Reschedules every 20 ms until the distance passes the path length.
                            // The tick that passes the end clamps currentDist to the whole-number
                            // length and syncs the seekbar before stopping.
                            if (!(currentDist > path.totalLength)) {
                                walkHandler?.sendEmptyMessageDelayed(0, 20L)
                                return
                            }
                            currentDist = path.totalLength.toLong().toDouble()
                            updateSeekbar(currentDist)
                        }
                        stopWalk()
                    }
                }
            }
            // Clears the stop flag before the first message so the loop keeps rescheduling.
            walkStopped = false
            walkHandler?.sendEmptyMessage(0)
        }

        refreshPlayButtonState()
    }

    companion object

    /**
     * Shows or hides the walk panel together with the map marker and the profile cursor.
     */
    private fun toggleExpanded() {
        walkExpanded = !walkExpanded

        refreshPlayButtonState()
        btCollapseExpandWalk.isSelected = walkExpanded

        if (!walkExpanded) {
            // Collapsing also ends a running walk after its current tick.
            walkStopped = true
            ViewAnimator2.fadeOut(activity, walkContainer)
        } else {
            ViewAnimator2.show(requireContext(), walkContainer)
            val mapView = mapPreviewFrag.getMapEventHandler()
            val tiledMapLayer = mapView.tiledMapLayer
            // Zooms in to the tiled layer's maximum level, or to 12 when there is no tiled layer,
            // and centres the map on the marker.
            mapView.setZoomLevel(tiledMapLayer?.maxZoomLevel ?: 12)
            walkMarker?.let {
                mapView.setMapCenter(it.position)
            }
        }

        walkMarker?.setVisible(walkExpanded)

        mapPreviewFrag.redraw()

        profileCursor?.setVisible(walkExpanded)
    }

    /**
     * Initialize all the elements for the walking mode if not done yet and then switch the walk panel,
     * otherwise only switch the walk panel.
     */
    private fun expandOrLoadWalk() {
        val currentRoute = route ?: return

        // The first expand builds the walk data. After that, and whenever the panel collapses, it
        // only toggles.
        if (!walkExpanded && !dataLoaded) {
            CoroutineScope(Dispatchers.Main).launch {
                val path = withContext(Dispatchers.IO) {
                    (routeTrackPoints ?: routePoints)?.let { points ->
                        PathInterpolator(points).apply {
                            // Primes pointOnPath with the start, so the marker and cursor are
                            // placed at distance 0. Track points are preferred over route points;
                            // with neither, path stays null and the panel does not open.
                            calcPointOnPath(0.0, pointOnPath)
                        }
                    }
                }
                walkPath = path
                if (path != null) {
                    val ctx = context

                    if (ctx != null) {
                        if (currentRoute.hasElevation()) {
                            // Routes with elevation get a DistanceInterpolator and a profile
                            // cursor at distance 0. A cursor left over from before is simply shown
                            // again.
                            path.setInterpolator(PathInterpolator.DistanceInterpolator())
                            val cursor = profileCursor
                            if (cursor == null) {
                                profileCursor = elevView.addMarker(
                                    ctx, 0f, pointOnPath.getElevation().toFloat()
                                )
                            } else {
                                cursor.setVisible(true)
                            }
                        }

                        val marker = mapPreviewFrag.addMarker(
                            ctx, pointOnPath.getPoint()
                        )
                        marker.setFollowMode(true)
                        walkMarker = marker
                        // The first label is the start point's time rather than a distance.
                        updateMarkerLabel(pointOnPath, dateUtils.formatTime(pointOnPath.getTime()))

                        tvWalkDist.text = UnitConverter.formatDistance(0.0, null).format(ctx)
                        // The seekbar max is the path length truncated to an integer, so one
                        // progress step equals one unit of distance.
                        seekbarWalk.max = path.totalLength.toInt()

                        dataLoaded = true

                        // Scrolls the map container towards the top when it sits lower than the
                        // root. For example, a root at y 100 and a map at y 700 scroll by 600.
                        if (rootView is ScrollView) {
                            val loc = IntArray(2)
                            rootView.getLocationOnScreen(loc)
                            val offset = loc[1]
                            mapContainer.getLocationInWindow(loc)
                            val mapOffset = loc[1] - offset
                            if (mapOffset > 0) {
                                (rootView as ScrollView).smoothScrollBy(0, mapOffset)
                            }
                        }
                    }
                    // Runs whenever a path was built, even if the fragment was detached and the
                    // marker setup was skipped.
                    toggleExpanded()
                }
            }
        } else {
            toggleExpanded()
        }
    }
}
