/*
 * Lets the user set a start and an end point, shows the route found between them, and stores that
 * route when its card is tapped. Points come from the current location, from the fragment
 * arguments, or from the waypoint picker through onActivityResult. Each change calls
 * calculateRoute, which hands the request to RouteViewModel. The view model's LiveData then fill
 * the type spinner, the info text and routeData. onCreateView assigns every lateinit view, so it
 * must run before any method that touches them.
 */
package app.route

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.geo.MeasureValue
import app.geo.UnitConverter
import app.geo.LocationUtil
import app.routes.RouteStore
import app.routes.WaypointDatabase
import routing.RouteSearchResult
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.ExtraResourceIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.WaypointListFragmentActivity
import com.miberen.mapapp.lists.RouteListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.Waypoint

class RouteFragment : Fragment() {

    /**
     * Both stay null until set. A route is requested only once both are non-null.
     */
    private var startPoint: GeoPoint? = null
    private var endPoint: GeoPoint? = null

    private lateinit var startView: TextView
    private lateinit var endView: TextView

    private lateinit var routeInverseButton: ImageButton
    private lateinit var routeTypeSpinner: Spinner
    private lateinit var routeCard: CardView
    private lateinit var infoView: TextView
    private lateinit var mapFragment: TileMapPreviewFragment
    private lateinit var mapProvider: CoordinateFormatter

    /**
     * Latest search result from the view model's routeRequest; saveRoute reads its first route.
     */
    private var routeData: RouteSearchResult? = null
    /** Asks the route service for the route between the two points. */
    private val viewModel: RouteViewModel by viewModels()

    private fun initStartFromLocation() {
        context?.let {
            // Fills the start only when none is set yet. Start arguments are applied later in
            // onCreateView and replace this point.
            if (startPoint == null) {
                LocationUtil.getCurrentLocation(it)?.let { loc ->
                    startPoint = GeoPoint(loc.latitude, loc.longitude).apply {
                        // The name attribute makes bindPointText show this label instead of
                        // formatted coordinates.
                        setAttribute("name", getString(StringIds2.current_location))
                    }
                    bindPointText(startView, startPoint)
                }
            }
        }
    }

    /**
     * Only marks the start field. It does not stop calculateRoute, which returns on its own when
     * either point is null.
     */
    private fun checkStartSet() {
        if (startPoint == null) {
            startView.error = "Choose start!"
        }
    }

    private fun swapStartEnd() {
        // With either point missing, nothing happens, not even the animation.
        if (startPoint != null && endPoint != null) {
            // Turns the button half a turn about its center.
            val rotateAnim = RotateAnimation(
                0f,
                180f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            rotateAnim.duration = 300L
            routeInverseButton.startAnimation(rotateAnim)

            // Builds a new point from the start before startPoint is overwritten by the end.
            val temp = GeoPoint(startPoint!!)
            startPoint = endPoint
            endPoint = temp
            bindPointText(startView, startPoint)
            bindPointText(endView, endPoint)
            // The reversed direction needs a new route request.
            calculateRoute()
        }
    }

    /** Asks for the route of the chosen type once both points are set; the answer fills the route card. */
    private fun calculateRoute() {
        val start = startPoint ?: return
        val end = endPoint ?: return
        viewModel.calculateRoute(requireContext(), start, end)
    }

    private fun pointFromIntent(data: Intent): Waypoint? {
        // Only the first id in "wps_ids" is used. A missing or empty array, or a detached
        // fragment, gives null.
        val ctx = context ?: return null
        val wayPointIDs = data.getLongArrayExtra("wps_ids")
        return if (wayPointIDs != null && wayPointIDs.isNotEmpty()) {
            WaypointDatabase.getInstance(ctx).getWaypoint(wayPointIDs[0])
        } else {
            null
        }
    }

    /**
     * The route is named from the two field texts, e.g. "Home - Work". The first found route's
     * points are inserted on the IO dispatcher. The current activity is then finished and the
     * route list opened with CLEAR_TOP. It is launched only from the card click, which first
     * checks that routeData has routes, so routeData!! and first() hold there.
     */
    private suspend fun saveRoute(routeStore: RouteStore) {
        val routeName = "${startView.text} - ${endView.text}"
        RouteInfo(routeName).apply {
            setType(4)
        }.also {
            withContext(Dispatchers.IO) {
                val routeData = routeData!!
                val routeGeom = routeData.routes.first().points.map { GeoPoint(it) }
                if (routeGeom != null) {
                    routeStore.insertRoute(it, routeGeom, routeGeom)
                }
            }
        }

        activity?.finish()
        Intent(activity, RouteListActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }.also {
            startActivity(it)
        }
    }

    private fun bindPointText(tv: TextView, gp: GeoPoint?) {
        // A null point leaves the text as it is.
        gp?.apply {
            val desc = this.getStringAttribute("name")
            // A null, empty or whitespace-only name falls back to the coordinates formatted by
            // mapProvider.
            if (desc.isNullOrEmpty() || desc.isBlank()) {
                tv.text = mapProvider.formatPlace(this, null)
            } else {
                tv.text = desc
            }
        }
    }

    private fun showPointMenu(v: View, reqCodeLocationFromMap: Int, reqCodeWaypoint: Int) {
        val ctx = context ?: return
        val popupMenu = PopupMenu(ctx, v).apply {
            this.inflate(ExtraResourceIds.route_point_menu)
            // Only reqCodeWaypoint reaches the click handler, so the picker's answer comes back
            // under it.
            this.setOnMenuItemClickListener { handleMenuItem(reqCodeWaypoint, it) }
        }
        popupMenu.show()
    }

    private fun onStartClicked(view: View) {
        // A waypoint picked for the start returns with code 124.
        showPointMenu(view, 123, 124)
    }

    private fun onEndClicked(view: View) {
        // A waypoint picked for the end returns with code 126.
        showPointMenu(view, 125, 126)
    }

    private fun onInverseClicked(view: View) {
        swapStartEnd()
    }


    /**
     * Returns true for handled items so the menu consumes the click; any other item returns false.
     */
    private fun handleMenuItem(reqCode: Int, menuItem: MenuItem): Boolean = when (menuItem.itemId) {
        AppResourceIds.menu_point_from_map -> {
            Toast.makeText(requireContext(), "Not implemented !!", Toast.LENGTH_SHORT).show()
            true
        }
        AppResourceIds.menu_point_from_waypoint -> {
            val i = Intent(activity, WaypointListFragmentActivity::class.java).apply {
                putExtra("req_code", 1)
            }
            // The picker's answer arrives in onActivityResult under reqCode, which tells start
            // from end.
            startActivityForResult(i, reqCode)
            true
        }
        else -> false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick, or one without data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return

        // 124: waypoint picked for the start, 126: waypoint picked for the end
        when (requestCode) {
            124 -> {
                val waypoint = pointFromIntent(data) ?: return
                startView.text = waypoint.label
                // Setting the name keeps the label shown when bindPointText runs later, e.g. after
                // a swap.
                startPoint = waypoint.getPosition().apply { setAttribute("name", waypoint.label) }
            }

            126 -> {
                val waypoint = pointFromIntent(data) ?: return
                endView.text = waypoint.label
                endPoint = waypoint.getPosition().apply { setAttribute("name", waypoint.label) }
            }

            else -> return
        }
        // Runs after either pick. The request goes out only if the other point is already set.
        checkStartSet()
        calculateRoute()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(ResourceIds.fragment_route, container, false)

        // Each lateinit view is assigned here, before any listener or observer can use it.
        startView = root.findViewById<TextView>(AppResourceIds.tv_start).apply {
            setOnClickListener {
                onStartClicked(it)
            }
        }

        endView = root.findViewById<TextView>(AppResourceIds.tv_end).apply {
            setOnClickListener { onEndClicked(it) }
        }

        routeInverseButton = root.findViewById<ImageButton>(AppResourceIds.bt_route_inverse).apply {
            setOnClickListener { onInverseClicked(it) }
        }

        routeTypeSpinner = root.findViewById<Spinner>(AppResourceIds.spinner_route_type).apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // ignore
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    checkStartSet()
                    // The spinner position indexes routeList. The type is stored and the route
                    // recalculated only when it differs from the current one. Example: with types
                    // [A, B] and A current, picking position 1 sets B and recalculates. The
                    // adapter's first selection of A, which refresh already chose, does nothing.
                    viewModel.routeList.value?.getOrNull(position)?.takeIf { it != viewModel.routeType }?.let { viewModel.routeType = it; calculateRoute() }
                }
            }
        }

        routeCard = root.findViewById(AppResourceIds.card_route)
        // A tap on the found route stores it.
        routeCard.setOnClickListener { if (routeData?.routes.isNullOrEmpty().not()) lifecycleScope.launch { saveRoute(RouteStore.getInstance(requireContext())) } }

        infoView = root.findViewById(AppResourceIds.tv_route_info)

        // The service's route types fill the spinner; the route found (length, time) or the error
        // shows in the info text.
        viewModel.routeList.observe(viewLifecycleOwner) { types ->
            routeTypeSpinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, types.map { getString(it.labelResId) })
        }
        // A successful search publishes null here. The text is then left for the routeState
        // observer.
        viewModel.errorMessage.observe(viewLifecycleOwner) { msg -> if (msg != null) infoView.text = msg }
        // Kept so a later card tap can save it.
        viewModel.routeRequest.observe(viewLifecycleOwner) { routeData = it }
        viewModel.routeState.observe(viewLifecycleOwner) { route ->
            val ctx = context ?: return@observe
            // No route, or a route without routeInfo, leaves the info text as it is.
            val info = route?.routeInfo ?: return@observe
            infoView.text = "${UnitConverter.formatDistance(info.distance, MeasureValue()).format(ctx)}, ${UnitConverter.formatDuration(info.time, MeasureValue()).format(ctx)}"
        }
        // The provider must be looked up first; otherwise refresh reports a missing service.
        viewModel.initRouteService(requireContext())
        viewModel.refresh(requireContext())

        mapFragment = childFragmentManager.findFragmentById(AppResourceIds.map_preview) as TileMapPreviewFragment

        if (startPoint == null) {
            initStartFromLocation()
        }

        // It is set before the arguments are read, so bindPointText can format unnamed points from
        // them.
        mapProvider = CoordFormatFactory.createFromDefaultPrefs(requireContext())

        arguments?.let {
            // Arguments override any start taken from the current location.
            if (it.containsKey("start.gp")) {
                startPoint = it.getParcelable("start.gp") as GeoPoint
                bindPointText(startView, startPoint)
            }
            if (it.containsKey("end.gp")) {
                endPoint = it.getParcelable("end.gp") as GeoPoint
                bindPointText(endView, endPoint)
            }
        }

        return root
    }

    override fun onStart() {
        super.onStart()
        // Asks again each time the fragment starts with both points set, e.g. on return from
        // another screen.
        if (startPoint != null && endPoint != null) {
            checkStartSet()
            calculateRoute()
        }
    }

    fun refresh() {
    }

    /** Going back leaves the route screen. */
    fun navigateBack() {
        activity?.finish()
    }
}
