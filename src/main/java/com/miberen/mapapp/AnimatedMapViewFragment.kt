/*
 * Shows a tiled base map with route, route-debug and waypoint overlays, plus an optional label and
 * favorites button, all configured from fragment arguments. onCreate reads the start position,
 * waypoint, layer id and zoom range, and subscribes to the favorites repository. onCreateView
 * inflates the layout, resolves the layer (falling back to a stored preference) and initializes
 * the map view at the start position. When the map view reports attachment, onViewAttached runs
 * any deferred action, places the start waypoint and starts a zoom animation clamped to the
 * layer's zoom range. After that, showRoute, showSegment and showBBox animate or mask the map, and
 * host activities receive taps and favorites clicks through the listener interfaces.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.routes.CacheDownloader
import app.routes.FavoritesRepository
import app.waypoints.BboxOverlay
import app.waypoints.WaypointOverlay
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.floor
import app.geo.CoordinateFormats
import app.geo.Logger
import geo.Projection
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.Waypoint
import theme.Dimens

/**
 * A fragment holding a map (base map + its overlays).
 * Also supports displaying a bounding box optional as mask.
 *
 */
class AnimatedMapViewFragment : Fragment(), TileMapViewCallback, TrackChangeListener {

    /**
     * Set from ARG_POS or, taking precedence, from the position of ARG_WP; while it stays null,
     * onViewAttached skips the start waypoint and the start animation.
     */
    private var startPosition: GeoPoint? = null
    /**
     * Added to the waypoint overlay once the map view is attached.
     */
    private var startWaypoint: Waypoint? = null
    private lateinit var waypointOverlay: WaypointOverlay

    /**
     * Obtained in onCreate and registered as a listener there; onDestroy unregisters it, so the
     * two calls stay paired.
     */
    private lateinit var wpMan: FavoritesRepository

    private var clickListener: View.OnClickListener? = null

    /**
     * Kept so that a label set before the view exists can be applied in onCreateView.
     */
    private var mapLabel: CharSequence? = null

    /**
     * Becomes true in onViewAttached; until then runWhenMapReady defers its action and setMapLabel
     * only stores the label.
     */
    private var mapReady: Boolean = false

    /**
     * Holds a single deferred action, which onViewAttached runs.
     */
    private var pendingMapAction: TileMapPreviewFragment.MapReady? = null

    /**
     * Default zoom range of the start animation, 8 to 12; arguments can override both, and
     * onViewAttached clamps them to the layer's range.
     */
    private var zoomStart = 8.0
    private var zoomEnd = 12.0

    private val cachedItems = HashMap<Any, Any>()

    /**
     * Receives the start waypoint's position in onViewAttached.
     */
    private val pathPoints = ArrayList<GeoPoint?>()

    /**
     * Created by the first BoundsApplier and reused by later ones.
     */
    private var bboxOverlay: BboxOverlay? = null

    /**
     * A second call before the map is ready replaces the earlier pending action rather than
     * queueing it.
     */
    private fun runWhenMapReady(action: TileMapPreviewFragment.MapReady) {
        if (mapReady) {
            action.invoke(mapView)
        } else {
            pendingMapAction = action
        }
    }

    /**
     * The map view showing the tiled base map and its overlays.
     */
    lateinit var mapView: ScreenTileMapView2

    /**
     * The favorites button.
     */
    private lateinit var favButton: FloatingActionButton

    private lateinit var mapLabelViewGroup: ViewGroup
    private lateinit var mapLabelTextView: TextView

    /**
     * The overlay displaying all the routes.
     */
    private lateinit var routeOverlay: RouteDatabase

    /**
     * The route debug overlay.
     */
    lateinit var routeDebugOverlay: RouteDebugOverlay

    private var pendingId = 1L

    /**
     * -1 means no layer was passed; onCreateView then reads the layer id from the default shared
     * preferences.
     */
    private var layerId = -1L

    /**
     * Read from ARG_WP_MAP_ICON when present, otherwise -1.
     */
    private var wpMapIconId = -1

    /**
     * Deferred action that fits the map to a bounding box and shows the box through one
     * BboxOverlay owned by the fragment.
     */
    class BoundsApplier(
        private val fitZoomLevel: Boolean,
        private val bbox: BoundingBox,
        private val fitCenter: Boolean,
        private val fragment: AnimatedMapViewFragment,
        private val asMask: Boolean,
        private val maskColor: Int
    ) : TileMapPreviewFragment.MapReady {
        override fun invoke(mapView: MapViewHolder) {
            if (fitZoomLevel) {
                // Sets one level below the fitted zoom, e.g. 13 for a fitted 14.
                val zoom = mapView.getZoomForBox(bbox)
                mapView.setZoomLevel(zoom - 1)
            }
            if (fitCenter) {
                mapView.setMapCenter(bbox.getCenter())
            }
            // Mask mode and color apply only when the overlay is first created; later calls only
            // replace its bbox.
            if (fragment.bboxOverlay == null) {
                // Requires the fragment to be attached to an activity, otherwise this throws.
                val ctx = fragment.activity!!
                val bboxOverlay = BboxOverlay(ctx, bbox)
                if (asMask) {
                    bboxOverlay.apply {
                        mode = BboxOverlay.Mode.MASK
                        fittingMaskColor = maskColor
                    }
                }
                mapView.addOverlay(bboxOverlay)
                fragment.bboxOverlay = bboxOverlay
            } else {
                fragment.bboxOverlay?.bbox = bbox
            }
            // Redraws so the new zoom, center or box appear.
            mapView.invalidate()
        }
    }

    private fun onFavButtonClick(view: View) {
        val activity = activity
        // The host activity receives the click only if it implements FavButtonListener; otherwise
        // the click is ignored.
        if (activity is FavButtonListener) {
            activity.onFavoriteButtonClicked()
        }
    }

    private fun onRootClick(view: View) {
        clickListener?.onClick(view)
    }

    /**
     * A null, empty or whitespace-only label hides the whole label container instead of showing
     * blank text.
     */
    private fun updateMapLabel(label: CharSequence?) {
        if (!label.isNullOrBlank()) {
            mapLabelTextView.text = label
            mapLabelViewGroup.visibility = View.VISIBLE
        } else {
            mapLabelViewGroup.visibility = View.GONE
        }
    }

    /** The host's answer to taps on the map. */
    interface MapViewListener {
        fun onSingleTapConfirmed(e: MotionEvent): Boolean
    }

    interface FavButtonListener {

        /**
         * Callback for the bookmark/favorites button.
         */
        fun onFavoriteButtonClicked()
    }

    private fun showBBoxMask(
        bbox: BoundingBox,
        asMask: Boolean,
        maskColor: Int,
        fitZoomLevel: Boolean,
        fitCenter: Boolean
    ) {
        // Goes through runWhenMapReady, so before the map is attached the box is applied later by
        // onViewAttached.
        runWhenMapReady(
            BoundsApplier(
                fitZoomLevel = fitZoomLevel,
                bbox = bbox,
                fitCenter = fitCenter,
                fragment = this,
                asMask = asMask,
                maskColor = maskColor
            )
        )
    }

    companion object {

        /**
         * Argument keys read in onCreate and onCreateView; each value is used only when its key is
         * present.
         */
        internal const val ARG_LAYER_ID = "layerId"
        internal const val ARG_ZOOM_START = "zoomStart"
        internal const val ARG_ZOOM_END = "zoomEnd"
        internal const val ARG_WP_MAP_ICON = "wpMapIconId"
        internal const val ARG_POS = "startPos"
        internal const val ARG_WP = "startWp"
        internal const val ARG_FAV_BUTTON_RES_ID = "fav_bt_res_id"
        internal const val ARG_FAV_BUTTON_SHOW = "fav_bt_show"
        internal const val ARG_ROUNDED_CORNERS_RADIUS = "rcradius"
    }

    override fun onOverzoomChanged(overzoomFactor: Float) {}

    /**
     * A changed projection from parent.
     *
     * @param newProjection the new projection in use
     */
    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onTrackChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {
        when (type) {
            // Only WAYPOINT changes with at least one id continue; every other type, and an empty
            // id array, returns here.
            TrackChangeListener.ChangeType.WAYPOINT -> if (ids.isEmpty()) return
            else -> return
        }
        // Only the first id is looked up; if the repository returns no waypoint for it, nothing
        // changes.
        val wp = wpMan.getWaypoint(ids.first())
        if (wp != null) {
            waypointOverlay.updateWaypoint(wp)
        }
    }

    override fun onHeadingChanged(heading: Float) {}

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(x: Float, y: Float): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // Delegates to the host activity when it implements MapViewListener, otherwise reports the
        // tap as unhandled.
        return (activity as? MapViewListener)?.onSingleTapConfirmed(e) ?: false
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {}

    override fun onMotionEvent(event: MotionEvent) {}

    fun showRoute(routeId: Long) {
        // The route's bounding box comes from the route overlay; a null result means nothing is
        // shown.
        val route = routeOverlay.getBoundingBox(longArrayOf(routeId))
        if (route != null) {
            val mapLayerGroup = MapLayerGroup()
            // The fit is raised by one and never goes below 12: a fit of 9 gives max(12, 10) = 12,
            // a fit of 14 gives 15.
            val zoom =
                Math.max(12, CoordinateFormats.zoomLevelForBBox(route, 320, 320) + 1)
            // Zooms in from one level below the target, e.g. from 11 to 12, while the center moves
            // from the box's corner point to its center.
            mapLayerGroup.listeners.add(ZoomAnimation(1500, (zoom - 1).toDouble(), zoom.toDouble()))
            mapLayerGroup.listeners.add(
                CenterAnimation(
                    1500,
                    route.getCornerPoint(),
                    route.getCenter()
                )
            )
            mapView.runWhenReady(mapLayerGroup)
        }
    }

    /**
     * Set the map label which will replace any existing
     *
     * @param mapLabel The text that should be shown or `null` to hide any label.
     */
    fun setMapLabel(mapLabel: CharSequence?) {
        this.mapLabel = mapLabel
        // Before the map is ready the label is only stored; onCreateView shows a stored label when
        // it builds the view.
        if (mapReady) {
            updateMapLabel(mapLabel)
        }
    }

    /**
     * Set a click listener that listens to click events on the whole fragment area.
     *
     * @param l The listener to set.
     */
    fun setClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

    fun setZoom(newZoom: Int, baseScale: Float, animated: Boolean = false) {
        // Does nothing when the map view has no tiled layer yet.
        val tilesLayer = mapView.tiledMapLayer ?: return
        // The range is inclusive; an out-of-range level leaves both base scale and zoom unchanged.
        if (newZoom in tilesLayer.minZoomLevel..tilesLayer.maxZoomLevel) {
            mapView.setBaseScale(baseScale)
            mapView.setZoomLevel(newZoom)
        }
    }

    override fun onChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {}

    /**
     * A track segment get set to be shown on the map.
     * The zoom level gets fit for the bbox of the track segment.
     *
     * @param segment The track segment.
     */
    fun showSegment(segment: ArrayList<GeoPoint>) {
        val bbox = BoundingBox.fromPoints(segment)
        val center = bbox.getCenter()
        val mapLayerGroup = MapLayerGroup()
        // Never below level 11: a fit of 9 gives 11, a fit of 13 stays 13.
        val zoom =
            Math.max(11, CoordinateFormats.zoomLevelForBBox(bbox, 320, 320))
        // The zoom animation is added only when the target differs from the current level, so a
        // matching level only pans.
        if (zoom != mapView.zoomLevel) {
            mapLayerGroup.listeners.add(
                ZoomAnimation(
                    1500,
                    mapView.zoomLevel.toDouble(),
                    zoom.toDouble()
                )
            )
        }
        // The map center is set to the same newly constructed point that starts the center
        // animation, so the pan begins from where the map now is.
        val animationStart = GeoPoint()
        mapView.setMapCenter(animationStart)
        mapLayerGroup.listeners.add(CenterAnimation(1500, animationStart, center))
        mapView.runWhenReady(mapLayerGroup)
        // The segment is also handed to the debug overlay.
        routeDebugOverlay.setSegment(segment)
    }

    /**
     * Display a bounding box on the map with slightly transparent mask covering the rest of
     * the map.
     *
     * @param bbox The bounding box.
     */
    fun showBBox(bbox: BoundingBox) {
        // Mask mode with the given color; zoom and center are left unchanged.
        showBBoxMask(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey(ARG_LAYER_ID)) {
                layerId = it.getLong(ARG_LAYER_ID)
            }

            // Read only when present, so the defaults of 8 and 12 remain otherwise.
            if (it.containsKey(ARG_ZOOM_START)) zoomStart = it.getDouble(ARG_ZOOM_START)
            if (it.containsKey(ARG_ZOOM_END)) zoomEnd = it.getDouble(ARG_ZOOM_END)

            if (it.containsKey(ARG_WP_MAP_ICON)) {
                wpMapIconId = it.getInt(ARG_WP_MAP_ICON)
            }

            if (it.containsKey(ARG_POS)) {
                val p: GeoPoint? = it.getParcelable(ARG_POS)
                startPosition = p
            }

            // Checked after ARG_POS, so a non-null waypoint overrides any position passed with it.
            if (it.containsKey(ARG_WP)) {
                val wp: Waypoint? = it.getParcelable(ARG_WP)
                if (wp != null) {
                    startPosition = wp.position
                    startWaypoint = wp
                }
            }
        }

        // Subscribes this fragment to track changes, which onTrackChanged filters down to waypoint
        // updates.
        wpMan = FavoritesRepository.getOrCreate(requireContext())
        wpMan.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(LayoutRes.animated_map_view_fragment, container, false)

        mapView = view.findViewById(IdRes.map_view)

        favButton = view.findViewById(IdRes.fav_button)

        mapLabelViewGroup = view.findViewById(IdRes.map_label_container)
        mapLabelTextView = view.findViewById(IdRes.map_label)

        // Restores a label that was set before the view existed.
        mapLabel?.let {
            if (!it.isBlank()) {
                updateMapLabel(it)
            }
        }

        val ctx = requireContext()

        /* handle the layer id */
        if (layerId == -1L) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            layerId = prefs.getLong("map.layer.id", -1L)
        }
        val tmpFolder = AppStorageHelper.getTempDir(ctx)
        val cacheDownloader = CacheDownloader.getOrCreate(ctx)
        // The layer must exist: the !! in the initialize call throws if getLayer returns null.
        val layer = cacheDownloader.getLayer(ctx, layerId)

        // Start waypoint first, then start position, then (0, 0).
        val startPos = startWaypoint?.position ?: startPosition ?: GeoPoint(0.0, 0.0)

        mapView.initialize(ctx, tmpFolder, layer!!, this, startPos.latitude, startPos.longitude, 0)

        routeOverlay = RouteDatabase.getInstance(ctx)
        mapView.addOverlay(routeOverlay)
        routeDebugOverlay = RouteDebugOverlay(ctx)
        mapView.addOverlay(routeDebugOverlay)

        // create waypoint overlay
        val res = ctx.resources
        val markerSize = res.getDimension(Dimens.wp_marker_size)
        waypointOverlay = WaypointOverlay(
            ctx, markerSize
        )

        mapView.addOverlay(waypointOverlay)

        arguments?.let {
            if (it.containsKey(ARG_FAV_BUTTON_SHOW)) {
                val visible = it.getBoolean(ARG_FAV_BUTTON_SHOW)
                // Visibility changes only when the argument is present; otherwise the layout's own
                // visibility stays.
                favButton.visibility = if (!visible) View.GONE else View.VISIBLE
            }
            if (it.containsKey(ARG_FAV_BUTTON_RES_ID)) {
                favButton.setImageResource(it.getInt(ARG_FAV_BUTTON_RES_ID))
            }
            if (it.containsKey(ARG_ROUNDED_CORNERS_RADIUS)) {
                mapView.setRoundedCornersRadius(it.getFloat(ARG_ROUNDED_CORNERS_RADIUS, 0.0f))
            }
        }

        favButton.setOnClickListener { button -> onFavButtonClick(button) }
        // Clicks on the root view go to the listener set by setClickListener, if any.
        view.setOnClickListener { any -> onRootClick(any) }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the addListener call in onCreate.
        wpMan.removeListener(this)
    }

    override fun onViewAttached(view: MapViewHolder) {
        // Runs the action deferred by runWhenMapReady, such as a BoundsApplier from showBBox.
        pendingMapAction?.invoke(mapView)

        // Everything below, including setting mapReady, happens only when a start position or
        // waypoint was supplied.
        if (startPosition != null) {

            startWaypoint?.let {
                waypointOverlay.add(it)
                pathPoints.add(it.position)
            }

            val mapLayerGroup = MapLayerGroup()
            val tilesLayer = mapView.tiledMapLayer
            if (tilesLayer != null) {
                val minZoom = tilesLayer.minZoomLevel
                val maxZoom = tilesLayer.maxZoomLevel

                // clamp the integer part into the layer's zoom range, keep the fraction
                if (zoomStart < minZoom || zoomStart > maxZoom) {
                    val fl = floor(zoomStart).toInt()
                    val part = zoomStart - fl
                    zoomStart = Math.max(minZoom, Math.min(maxZoom, fl)) + part
                    Logger.i("zoomStart: $zoomStart")
                }
                if (zoomEnd < minZoom || zoomEnd > maxZoom) {
                    val fl = floor(zoomEnd).toInt()
                    val part = zoomEnd - fl
                    zoomEnd = Math.max(minZoom, Math.min(maxZoom, fl)) + part
                    Logger.i("zoomEnd: ${zoomEnd}")
                }
            }
            // Animates from zoomStart to zoomEnd; without a tiled layer the unclamped values are
            // used.
            mapLayerGroup.listeners.add(ZoomAnimation(1500, zoomStart, zoomEnd))
            mapView.runWhenReady(mapLayerGroup)
            // From now on runWhenMapReady and setMapLabel act immediately.
            mapReady = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the map view each time the fragment's view is destroyed, while wpMan stays
        // subscribed until onDestroy.
        mapView.clear()
    }
}
