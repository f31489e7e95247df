/*
 * Runs a route-planning panel on top of the hosting map activity. It shows start and end fields,
 * route-type and alternative buttons, and a bottom sheet with distance, time, elevation and
 * expandable details. Start and end come from the fragment arguments, a location-search result, or
 * a swap, and they go to the activity-scoped RouteViewModel through calculateRoute. The LiveData
 * observers registered in onCreateView then rebuild the buttons, pass the routes to the overlay
 * looked up under 30, and show the selected route. Views, mapActivity and cProv are only set in
 * onCreateView, so every handler depends on that having run. Pressing Start stores the route,
 * hands a NavigableRoute to the activity and removes the fragment; onDestroyView then takes its
 * views and overlay off the activity.
 */
package app.route

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import com.miberen.mapapp.CoordFormat as CoordinateProvider
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.LocationSearchFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteDialogHelper as RouteButtonFactory
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.BaseMapActivity2 as TileMapActivity
import app.navigation.overlay.RouteLinesOverlay as RouteAlternativesOverlay
import com.miberen.mapapp.route.AbstractRouteDetailsFragment
import com.miberen.mapapp.route.RoadClassesDetailsFragment
import com.miberen.mapapp.route.SurfaceDetailsFragment
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.routes.RouteStore
import navigation.NavigableRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.GeoPoint as AttributedGeoPoint
import sensors.BoundingBox
import sensors.ElevationDataSet
import sensors.GeoPoint
import sensors.RouteResponse as Route
import res.AppStrings
import routing.RouteSearchResult
import routing.RouteType
import app.geo.Logger as AppLog
import utils.TextViewUtils
import app.geo.UnitConverter as UnitFormat
import app.geo.MeasureValue as ValueWithUnit
import widgets.ButtonBarCoordinator

/**
 * Fragment to calculate and show routes. It depends on the map view of the hosting [TileMapActivity].
 */
class RouteSheetFragment : Fragment() {

    companion object

    /**
     * Assigned in onCreateView from the host activity. Any handler or observer that runs before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var mapActivity: TileMapActivity
    /**
     * Only set in requestRouteCalculation. Until the first request, the map moves in
     * showSelectedRoute and the redraw in the selectedIndex observer do nothing.
     */
    private var mapView: ScreenTileMapView2? = null
    /**
     * Looked up together with mapView on each requestRouteCalculation. While it is null, route
     * lists and selected-index changes are not passed to the map.
     */
    private var routeAlternativesOverlay: RouteAlternativesOverlay? = null
    /**
     * Copy of the bounds of the last shown route, used to skip re-zooming when the next route
     * covers the same area.
     */
    private var routeBounds: BoundingBox? = null
    private lateinit var rootView: View
    private lateinit var tvRouteStart: TextView
    private lateinit var tvRouteEnd: TextView
    private lateinit var tvError: TextView
    private lateinit var btRouteInverse: ImageButton
    private lateinit var btRouteTypeViewCoordinator: ButtonBarCoordinator
    private lateinit var btRouteAlternativesCoordinator: ButtonBarCoordinator
    private lateinit var bottomSheetView: View
    private lateinit var tvDistance: TextView
    private lateinit var tvTime: TextView
    private lateinit var btStart: Button
    private lateinit var elevView: ElevationProfileView
    private lateinit var tvElevViewXYScale: TextView
    private lateinit var tvElevMin: TextView
    private lateinit var tvElevMax: TextView
    private lateinit var tvElevGain: TextView
    private lateinit var tvElevLoss: TextView
    private lateinit var expandableSurfaceTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableRoadClassesTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableInstructionsTitleView: ExpandableTitledLinearLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    /**
     * Remembered so that selecting another route type can clear the highlight on the previous
     * button.
     */
    private var selectedRouteTypeButton: View? = null
    /**
     * Remembered so that the previous alternative can be set back to normal typeface and
     * unselected.
     */
    private var selectedAlternativeButton: Button? = null
    /**
     * Read from the "endPoint" argument and only changed here by reverseRoute.
     */
    private var endPoint: AttributedGeoPoint? = null
    private lateinit var cProv: CoordinateProvider
    /**
     * Read from the "startPoint" argument, replaced by a location-search result, and swapped by
     * reverseRoute.
     */
    private var startPoint: AttributedGeoPoint? = null
    /**
     * One instance is passed to every distance, duration and elevation formatting call in this
     * fragment. Each result is turned into text with format(ctx) right away.
     */
    private val distanceFormatter = ValueWithUnit()
    /**
     * Scoped to the activity's ViewModelStore, so the same RouteViewModel is returned to anything
     * else that requests it from this activity. It also outlives this fragment's removal.
     */
    private val viewModelLazy = createViewModelLazy(
        viewModelClass = RouteViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory },
        extrasProducer = { requireActivity().defaultViewModelCreationExtras }
    )

    /**
     * The ViewModel is created or fetched on first access, which happens in onCreate.
     */
    private val viewModelInstance: RouteViewModel
        get() = viewModelLazy.value

    /**
     * True only on a screen that is not large and is in landscape, for example a phone turned
     * sideways. It hides the optional container and is passed to the route-type button factory.
     */
    private val isCompactLayout: Boolean
        get() = !resources.getBoolean(R.bool.large_screen) && resources.getBoolean(lib.R.bool.landscape)

    /**
     * Removing the fragment triggers onDestroyView, which detaches the bottom sheet view and the
     * route overlay.
     */
    private fun onMapButtonClick(v: View) {
        val tileMapActivity = activity as TileMapActivity
        tileMapActivity.supportFragmentManager.beginTransaction().remove(this).commit()
    }

    private fun onStartPointClick(v: View) {
        // The chosen location comes back through the fragment result listener registered in
        // onCreate, where it replaces startPoint.
        showLocationSearch(startPoint)
    }

    private fun onInverseClick(v: View) {
        reverseRoute()
    }

    private fun onStartClick(v: View) {
        resetAndLoadRoute()
    }

    private fun onSheetClick(v: View) {
        toggleBottomSheet()
    }

    /**
     * Returns false, so map touches are never consumed by this fragment.
     */
    fun onMapTouch(x: Float, y: Float): Boolean {
        return false
    }

    /**
     * Shows the given start and end point and requests a route between them.
     */
    private fun requestRouteCalculation(ctx: Context, startGP: AttributedGeoPoint?, endGP: AttributedGeoPoint?) {
        // Both ends are required; if either is missing, neither text nor route is updated.
        if (startGP == null || endGP == null) {
            return
        }

        setGeoPointText(tvRouteStart, startGP)
        setGeoPointText(tvRouteEnd, endGP)

        // The map view and overlay are fetched again on each request, so later observers draw onto
        // the activity's current ones.
        mapView = mapActivity.mapView
        routeAlternativesOverlay =
            mapActivity.getOverlayManager(30)?.getOverlay(30) as RouteAlternativesOverlay
        // Dismisses the map's own point bottom sheet through the activity's gesture handler.
        mapActivity.enterRouteMode()

        viewModelInstance.calculateRoute(ctx, startGP, endGP)
    }

    /**
     * Reverse the route - start == end end == start.
     */
    private fun reverseRoute() {
        // Without both points there is nothing to swap, and the arrow does not animate.
        val s = startPoint ?: return
        val e = endPoint ?: return

        // rotate the arrow 180 degrees.
        val r = RotateAnimation(
            0.0f, 180.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        r.duration = 300
        btRouteInverse.startAnimation(r)

        // The old end object becomes the start as is, while the new end is a fresh
        // AttributedGeoPoint built from the old start.
        val newStart = e
        val newEnd = AttributedGeoPoint(s)

        startPoint = newStart
        endPoint = newEnd

        setGeoPointText(tvRouteStart, newStart)
        setGeoPointText(tvRouteEnd, newEnd)

        // Goes straight to the ViewModel without refreshing mapView or the overlay, which keep
        // whatever requestRouteCalculation last set.
        viewModelInstance.calculateRoute(requireContext(), newStart, newEnd)
    }

    fun closeRouteOverlays(): Boolean {
        // If the instructions panel was open, only it is closed and the location search stays.
        // Otherwise the search fragment is removed. The result is true if either one was there.
        return if (closeInstructions()) true else removeFragmentByTag("frag_spec_loc_by_name")
    }

    /**
     * Close the instructions overlay.
     *
     * @return If overlays was shown prior to this call.
     */
    fun closeInstructions(): Boolean {
        val ret = removeFragmentByTag("frag_instr")
        // The instructions title is collapsed whether or not the instructions fragment existed.
        expandableInstructionsTitleView.setExpanded(false)
        return ret
    }

    /**
     * Builds the route title from the names of start and end point.
     */
    private fun buildRouteTitle(): String {
        // Both points need a "name" attribute; for example "Home" and "Work" are passed into the
        // routeFromTo string.
        val startName = startPoint?.getStringAttribute("name")
        val endName = endPoint?.getStringAttribute("name")
        if (startName != null && endName != null) {
            return mapActivity.getString(AppStrings.routeFromTo, startName, endName)
        }

        // Without both names, RouteStore derives a unique name from the generic route string.
        val routeStore = RouteStore.getInstance(mapActivity)
        return routeStore.getUniqueName(mapActivity.getString(lib.R.string.route))
    }

    /**
     * Prepare the route and load.
     */
    private fun loadRouteInBackground() {
        // Storing the route runs on the IO dispatcher; showing it and removing the fragment run
        // back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val route = withContext((Dispatchers.IO)) {
                val routeProvider = RouteStore.getInstance(mapActivity)
                // If routeState has no value yet, route stays null and the fragment remains open.
                val routeResultState = viewModelInstance.routeState.value
                val route = routeResultState?.let {
                    // The title is set on routeInfo before insertFullRoute, so the stored route
                    // carries that name.
                    it.routeInfo.name = buildRouteTitle()
                    routeProvider.insertFullRoute(it)
                    NavigableRoute.create(it)
                }
                route
            }
            if (route != null) {
                // First the activity shows the route, then this fragment is removed, and route
                // mode is left last.
                mapActivity.showNavigationRoute(route)
                mapActivity.supportFragmentManager
                    .beginTransaction()
                    .remove(this@RouteSheetFragment)
                    .commit()
                mapActivity.exitRouteMode()
            }

        }
    }

    /**
     * Removes the route alternatives overlay and loads the selected route.
     */
    private fun resetAndLoadRoute() {
        // The alternatives overlay is removed before loading, so its lines are not drawn together
        // with the navigation route.
        mapActivity.getOverlayManager(30)?.removeOverlay(30)
        loadRouteInBackground()
    }

    /**
     * Toggle the bottom sheet between collapsed and expanded state.
     */
    private fun toggleBottomSheet() {
        // Any state other than collapsed, including expanded or dragging, leads to collapsed.
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * If available, calls the refresh method of the fragment given by the fragment's tag.
     *
     * @param tag The fragment's tag.
     */
    private fun refreshDetailsFragment(tag: String) {
        // Only called with "frag_surface" and "frag_road_classes", the tags under which
        // onCreateView adds the surface and road-class details fragments. Those fragments are cast
        // to AbstractRouteDetailsFragment.
        val frag = parentFragmentManager.findFragmentByTag(tag)
        if (frag != null) {
            (frag as AbstractRouteDetailsFragment).refresh()
        }
    }

    /**
     * Show/hide buttons according to number of route-alternatives available.
     *
     * @param routeAlternativesCount The number of route-alternatives.
     */
    private fun updateRouteAlternativeButtons(routeAlternativesCount: Int) {
        val ctx = context ?: return
        // A bar is only needed for more than one route. For example, a count of 3 gives buttons
        // "1", "2" and "3", while 1 or 0 hides the bar.
        val show = routeAlternativesCount > 1

        btRouteAlternativesCoordinator.getContainer().visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Old buttons are cleared before rebuilding, so repeated counts do not stack buttons.
            btRouteAlternativesCoordinator.clear()
            for (i in 0 until routeAlternativesCount) {
                val btRouteAlternative = RouteButtonFactory.createLabelButton(
                    ctx,
                    "${(i + 1)}",
                    btRouteAlternativesCoordinator.getContainer()
                )
                // Matches the ViewModel's selected index. If that index is null, no button starts
                // selected or bold.
                btRouteAlternative.isSelected = i == viewModelInstance.selectedIndex.value

                if (btRouteAlternative.isSelected) {
                    btRouteAlternative.typeface = Typeface.DEFAULT_BOLD
                    selectedAlternativeButton = btRouteAlternative
                }

                // Each listener captures its own i and button, so a click reports the index that
                // the button shows minus one.
                btRouteAlternative.setOnClickListener { v -> onAlternativeClick(i, btRouteAlternative, v) }
                btRouteAlternativesCoordinator.add(btRouteAlternative)
            }
        }
    }

    private fun onAlternativeClick(index: Int, btRouteAlternative: Button, v: View) {
        // A click on the alternative that is already selected changes nothing. Otherwise the
        // highlight moves, and setSelectedIndex feeds the selectedIndex observer in onCreateView.
        if (viewModelInstance.selectedIndex.value == null || index != viewModelInstance.selectedIndex.value) {
            selectedAlternativeButton?.isSelected = false
            selectedAlternativeButton?.typeface = Typeface.DEFAULT
            btRouteAlternative.isSelected = true
            btRouteAlternative.typeface = Typeface.DEFAULT_BOLD
            selectedAlternativeButton = btRouteAlternative
            viewModelInstance.setSelectedIndex(index)
        }
    }

    private fun applyRouteResultToOverlay(routeResult: RouteSearchResult) {
        routeAlternativesOverlay?.let {
            // Does nothing until requestRouteCalculation has found the overlay.
            it.setRoutes(routeResult.routes)
        }
    }

    /**
     * Refresh the UI with the route options.
     *
     * @param routeTypes The list of possible route types.
     */
    private fun buildRouteTypeButtons(routeTypes: List<out RouteType>) {
        val ctx = context ?: return

        // The bar is rebuilt from scratch on every routeList emission.
        btRouteTypeViewCoordinator.clear()
        routeTypes.forEach { routeType ->
            val routeTypeButton = RouteButtonFactory.createRouteTypeButton(
                ctx,
                routeType,
                isCompactLayout,
                btRouteTypeViewCoordinator.getContainer()
            )
            // The button matching the ViewModel's current route type starts out selected.
            routeTypeButton.isSelected = routeType == viewModelInstance.routeType
            if (routeTypeButton.isSelected) {
                selectedRouteTypeButton = routeTypeButton
            }
            routeTypeButton.setOnClickListener { v -> onRouteTypeSelected(routeType, routeTypeButton, ctx, v) }
            btRouteTypeViewCoordinator.add(routeTypeButton)
        }
        // Each new route-type list also triggers a calculation for the current points, which
        // requires both to be set.
        requestRouteCalculation(ctx, startPoint, endPoint)
    }

    /**
     * Called when a route-type button is clicked.
     */
    private fun onRouteTypeSelected(routeType: RouteType, routeTypeButton: Button, ctx: Context, view: View) {
        // Clicking the active type neither changes the highlight nor recalculates.
        if (routeType == viewModelInstance.routeType) {
            return
        }
        selectedRouteTypeButton?.isSelected = false
        routeTypeButton.isSelected = true
        selectedRouteTypeButton = routeTypeButton
        viewModelInstance.routeType = routeType
        // The type is stored even when a point is missing, so a later calculation uses it.
        startPoint?.let { start ->
            endPoint?.let { end ->
                viewModelInstance.calculateRoute(ctx, start, end)
            }
        }
    }

    private fun showSelectedRoute(selectedRoute: Route?) {
        if (selectedRoute == null) {
            return
        }
        val ctx = context ?: return

        // The route is wrapped in a NavigableRoute to get its bounding box, total length and route
        // info.
        val navRoute = NavigableRoute.create(selectedRoute)
        val bounds = navRoute.boundingBox
        val boundsCenter = bounds.getCenter()

        // The `!= true` test also zooms when routeBounds is still null, as for the first route.
        // Switching to a route with the same bounds keeps the user's zoom but still recenters.
        if (routeBounds?.isSameAs(bounds) != true) {
            val newZoomLevel = mapView?.zoomLevelFor(bounds)
            mapView?.setZoomLevel(newZoomLevel!!)
        }
        // A copy is stored so that later comparisons do not depend on the navRoute instance.
        routeBounds = BoundingBox(bounds)

        mapView?.moveTo(
            boundsCenter.latitude,
            boundsCenter.longitude
        )
        mapView?.redraw()

        // Distance comes from the route's total length and time from routeInfo.time, both
        // formatted into unit text.
        tvDistance.text = UnitFormat.formatDistance(navRoute.totalLength, distanceFormatter).format(ctx)
        tvTime.text = UnitFormat.formatDuration(navRoute.routeInfo.time, distanceFormatter).format(ctx)
        showElevationProfile(selectedRoute)

        // A section is hidden when its data is null; otherwise any open details fragment is told
        // to refresh.
        if (selectedRoute.surfaces == null) {
            expandableSurfaceTitleView.visibility = View.GONE
        } else {
            refreshDetailsFragment("frag_surface")
        }

        if (selectedRoute.roadClasses == null) {
            expandableRoadClassesTitleView.visibility = View.GONE
        } else {
            refreshDetailsFragment("frag_road_classes")
        }
    }

    /**
     * If a fragment is available by the given tag, then it is removed.
     *
     * @param tag The fragment's tag.
     * @return If fragment was available prior to this call.
     */
    private fun removeFragmentByTag(tag: String): Boolean {
        val fm = parentFragmentManager
        val fragment = fm.findFragmentByTag(tag)
        // The commit is asynchronous, so true means the removal was queued, not yet done.
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit()
            return true
        }
        return false
    }

    private fun showElevationProfile(route: Route) {
        // Samples come from contour, else routePoints, else points, each wrapped as an
        // AttributedGeoPoint. The labels change only in onLoaded; onNoData leaves the previous
        // text.
        elevView.setSamples((route.contour ?: route.routePoints ?: route.points).map { AttributedGeoPoint(it) },
            object : ElevationDataSet.ElevationDataListener {
                override fun onNoData() {}

                override fun onLoaded(elevationDataSet: ElevationDataSet) {
                    // Loading can finish after the fragment is detached; in that case the labels
                    // are left untouched.
                    val ctx = this@RouteSheetFragment.context ?: return

                    tvElevViewXYScale.text = elevView.xyScaleString

                    val eleGain = UnitFormat.formatMeters(elevationDataSet.elevationGain, distanceFormatter).format(ctx)
                    val eleLoss = UnitFormat.formatMeters(elevationDataSet.elevationLoss, distanceFormatter).format(ctx)
                    tvElevMin.text = UnitFormat.formatMeters(elevationDataSet.minElevation, distanceFormatter).format(ctx)
                    tvElevMax.text = UnitFormat.formatMeters(elevationDataSet.maxElevation, distanceFormatter).format(ctx)
                    tvElevGain.text = eleGain
                    tvElevLoss.text = eleLoss
                }
            }
        )
    }

    /**
     * Shows the given point in the given text view: the label of a [LabeledGeoPoint], the name of an
     * [AttributedGeoPoint] if it has one, else the text given by [cProv].
     *
     * @param tv The [TextView] to set the value to.
     * @param gp The point to show.
     */
    private fun setGeoPointText(tv: TextView, gp: GeoPoint?) {
        if (gp == null) return
        // Priority order: the point's label, then a non-blank "name" attribute, then the formatted
        // coordinates. For example, an AttributedGeoPoint with no label and name "" shows
        // cProv.formatPlace(gp).
        val strValue = when {
            gp.label != null -> gp.label
            gp is AttributedGeoPoint -> {
                val name = gp.getStringAttribute("name")
                if (name.isNullOrBlank()) {
                    cProv.formatPlace(gp)
                } else {
                    name
                }
            }

            else -> cProv.formatPlace(gp)
        }
        tv.text = strValue
    }

    /**
     * Shows the [LocationSearchFragment] in order to search for a location that could be used as start/end location.
     */
    private fun showLocationSearch(gp: GeoPoint?) {
        // Exceptions from the transaction, such as committing after state was saved, are logged
        // instead of thrown.
        try {
            val frg = LocationSearchFragment()
            // The tag matches the one closeRouteOverlays removes.
            parentFragmentManager.beginTransaction()
                .add(R.id.overlay_fragment_container, frg, "frag_spec_loc_by_name").commit()
        } catch (e: Exception) {
            AppLog.error(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments or missing keys, the points stay null and no route is requested until
        // both exist.
        val args = arguments
        if (args != null) {
            this@RouteSheetFragment.startPoint =
                BundleCompat.getParcelable(args, "startPoint", AttributedGeoPoint::class.java)
            this@RouteSheetFragment.endPoint =
                BundleCompat.getParcelable(args, "endPoint", AttributedGeoPoint::class.java)
        }
        // A location picked in the location search becomes the start.
        parentFragmentManager.setFragmentResultListener(LocationSearchFragment.RESULT_KEY, this) { _, result ->
            BundleCompat.getParcelable(result, LocationSearchFragment.KEY_LOCATION, AttributedGeoPoint::class.java)?.let {
                startPoint = it
                // Recalculates with the new start; nothing happens while endPoint is null.
                requestRouteCalculation(requireContext(), startPoint, endPoint)
            }
        }
        // The route service is set up once per fragment creation, before the view observers exist.
        viewModelInstance.initRouteService(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this@RouteSheetFragment.rootView = inflater.inflate(R.layout.fragment_route, container, false)

        // In compact layout the optional container is hidden to save space.
        if (isCompactLayout) {
            rootView.findViewById<ViewGroup>(R.id.optional_container).visibility = View.GONE
        }
        rootView.findViewById<View>(R.id.bt_close).setOnClickListener { v -> onMapButtonClick(v) }

        tvRouteStart = rootView.findViewById(R.id.tv_route_start)
        tvRouteStart.setOnClickListener { v -> onStartPointClick(v) }
        tvRouteEnd = rootView.findViewById(R.id.tv_route_end)
        tvError = rootView.findViewById(R.id.tv_error)

        btRouteInverse = rootView.findViewById(R.id.bt_route_inverse)
        btRouteInverse.setOnClickListener(View.OnClickListener { v: View -> onInverseClick(v) })

        val typeContainer = rootView.findViewById<ViewGroup>(R.id.route_types_container)
        btRouteTypeViewCoordinator = ButtonBarCoordinator(typeContainer)

        val allContainer = rootView.findViewById<ViewGroup>(R.id.route_alternatives_container)
        btRouteAlternativesCoordinator = ButtonBarCoordinator(allContainer)
        // setGeoPointText reads cProv, so it is set here before the observers below can trigger
        // route requests.
        cProv = CoordFormatFactory.createFromDefaultPrefs(requireContext())

        // The cast throws if the host activity is not a TileMapActivity.
        mapActivity = activity as TileMapActivity

        // The bottom sheet view is added to the bottom sheet container of the map activity.
        bottomSheetView = inflater.inflate(R.layout.route_bottom_sheet, container, false)
        tvDistance = bottomSheetView.findViewById(R.id.tv_distance)
        tvTime = bottomSheetView.findViewById(R.id.tv_time)
        btStart = bottomSheetView.findViewById(R.id.bt_start)
        // Start stays disabled until routeServiceReady reports true.
        btStart.isEnabled = false
        btStart.setOnClickListener { v -> onStartClick(v) }
        elevView = bottomSheetView.findViewById(R.id.elevation_profile)
        elevView.xyScaleMax = 10.0
        tvElevViewXYScale = bottomSheetView.findViewById(R.id.tv_elev_xy_scale)
        tvElevMin = bottomSheetView.findViewById(R.id.tv_elev_min)
        tvElevMax = bottomSheetView.findViewById(R.id.tv_elev_max)
        tvElevGain = bottomSheetView.findViewById(R.id.tv_elev_gain)
        tvElevLoss = bottomSheetView.findViewById(R.id.tv_elev_loss)

        expandableSurfaceTitleView = bottomSheetView.findViewById(R.id.expandable_surface)
        // Expanding adds the surface details fragment inside the expandable view itself;
        // collapsing removes it by tag.
        expandableSurfaceTitleView.setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateChangedListener {
            override fun onExpandedStateChanged(expanded: Boolean) {
                if (expanded) {
                    parentFragmentManager.beginTransaction()
                        .setCustomAnimations(lib.R.anim.details_in, lib.R.anim.details_out)
                        .add(R.id.expandable_surface, SurfaceDetailsFragment(), "frag_surface")
                        .commit()
                } else {
                    removeFragmentByTag("frag_surface")
                }
            }
        })

        expandableRoadClassesTitleView = bottomSheetView.findViewById(R.id.expandable_road_classes)
        expandableRoadClassesTitleView.setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateChangedListener {
            override fun onExpandedStateChanged(expanded: Boolean) {
                if (expanded) {
                    parentFragmentManager.beginTransaction()
                        .setCustomAnimations(lib.R.anim.details_in, lib.R.anim.details_out)
                        .add(R.id.expandable_road_classes, RoadClassesDetailsFragment(), "frag_road_classes")
                        .commit()
                } else {
                    removeFragmentByTag("frag_road_classes")
                }
            }
        })

        expandableInstructionsTitleView = bottomSheetView.findViewById(R.id.expandable_instructions)
        expandableInstructionsTitleView.setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateChangedListener {
            override fun onExpandedStateChanged(expanded: Boolean) {
                if (expanded) {
                    parentFragmentManager.beginTransaction()
                        .setCustomAnimations(lib.R.anim.panel_in, lib.R.anim.panel_out)
                        .add(R.id.overlay_fragment_container, InstructionsFragment(), "frag_instr")
                        .commit()
                    // The sheet is collapsed while the instructions panel is opened in the overlay
                    // container.
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                } else {
                    closeInstructions()
                }
            }
        })

        // bottomSheetBehavior is only initialised when the activity has this container, and
        // toggleBottomSheet and the instructions listener depend on it.
        val bottomSheetContainer = mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)
        if (bottomSheetContainer != null) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            bottomSheetBehavior.peekHeight = resources.getDimensionPixelSize(R.dimen.route_sheet_peek_height)
            bottomSheetBehavior.isHideable = false
            // The sheet content lives in the activity's container, not under rootView, which is
            // why onDestroyView removes it by hand.
            bottomSheetContainer.addView(bottomSheetView)
            bottomSheetContainer.setOnClickListener { v: View -> onSheetClick(v) }
        }

        viewModelInstance.errorMessage
            .observe(viewLifecycleOwner) { msg ->
                TextViewUtils.setLabel(tvError, msg)
            }

        // Refresh is requested before the observers below are attached; LiveData still delivers
        // the latest value once they become active.
        viewModelInstance.refresh(requireContext())

        val activity = requireActivity()
        // Each route-type list rebuilds the buttons, and buildRouteTypeButtons then requests a
        // calculation.
        viewModelInstance.routeList.observe(viewLifecycleOwner) { list -> buildRouteTypeButtons(list) }

        viewModelInstance.routeAlternativesCount.observe(viewLifecycleOwner) { cnt -> updateRouteAlternativeButtons(cnt) }

        // Highlights the chosen alternative on the overlay and redraws. This does nothing before
        // the overlay is known.
        viewModelInstance.selectedIndex.observe(viewLifecycleOwner) { idx ->
            routeAlternativesOverlay?.let {
                it.setSelectedIndex(idx)
                mapView?.redraw()
            }
        }

        viewModelInstance.routeServiceReady.observe(viewLifecycleOwner) { flag ->
            btStart.isEnabled = flag
            // When the service is not ready, Start is dimmed to half opacity and both button bars
            // are disabled.
            btStart.alpha = if (flag) 1.0f else 0.5f
            AppLog.info("route ready: $flag")
            btRouteTypeViewCoordinator.setEnabled(flag)
            btRouteAlternativesCoordinator.setEnabled(flag)
        }


        // Each search result passes its list of routes to the alternatives overlay.
        viewModelInstance.routeRequest.observe(viewLifecycleOwner) { request ->
            applyRouteResultToOverlay(request)
        }

        // Each selected route updates the map position, the summary texts and the details
        // sections.
        viewModelInstance.routeState.observe(viewLifecycleOwner) { routeInfo ->
            showSelectedRoute(routeInfo)
        }

        return this@RouteSheetFragment.rootView
    }

    override fun onDestroyView() {
        // Also runs after Start removes the fragment, so the sheet view is detached, route mode is
        // left and the overlay under 30 is removed in both cases.
        val bottomSheetContainer = mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)
        if (bottomSheetContainer != null) {
            bottomSheetContainer.removeView(bottomSheetView)
        }
        mapActivity.exitRouteMode()
        mapActivity.getOverlayManager(30)?.removeOverlay(30)
        super.onDestroyView()
    }
}

/** Route mode: the map's own point sheet makes way for the route sheet. */
private fun TileMapActivity.enterRouteMode() {
    // With no gesture handler, nothing is dismissed.
    gestureHandler?.dismissBottomSheet()
}

/** Leaving route mode redraws the map without the route sheet's lines. */
private fun TileMapActivity.exitRouteMode() {
    // Refreshes the map view so that it is drawn again.
    mapView.refresh()
}
