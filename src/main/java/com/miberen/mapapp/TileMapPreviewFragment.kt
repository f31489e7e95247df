package com.miberen.mapapp

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.routes.CacheDownloader
import app.routes.RouteStore
import app.waypoints.BboxOverlay
import geo.Projection
import layers.MarkerOverlay
import layers.ScaleBarOverlay
import layers.TrackOverlay
import overlay.RouteOverlay
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.Track
import sensors.Waypoint
import y.WaypointOverlay

/**
 * A small map inside another screen (the unsaved recording, details screens): the user's map layer
 * with a track drawn on it. The host takes a [MapPreviewConfig] from [createMapConfig], switches off
 * what it does not want and starts the map with [initMap].
 */
class TileMapPreviewFragment : Fragment(), TileMapViewCallback {

    /** The layer, start centre and zoom of a preview and the controls it shows. */
    class MapPreviewConfig(
        val layer: TiledMapLayer,
        val lat: Double,
        val lon: Double,
        val zoom: Int,
        val showRoundButtons: Boolean = false,
        val isClickable: Boolean = true,
        val isLongClickable: Boolean = false,
        /** A pin marks the start centre. */
        val centerMarker: Boolean = false,
        showOverlays: Boolean = true,
        setCenterLocation: Boolean = false
    ) {
        internal var zoomControls = true
        internal var scaleBar = true
        internal var compass = true
        internal var tileInfo = true
        internal var attribution = true
        internal var overlays = showOverlays
        internal var followLocation = false
        /** The map stays centred on the waypoint it shows ([setWaypoint]). */
        internal var mapCenter = setCenterLocation
        internal var interactive = true

        /** false: the map takes no touches and shows no zoom buttons. */
        fun setInteractive(interactive: Boolean) {
            this.interactive = interactive
        }

        /** The +/- buttons over the map. */
        fun setShowZoomControls(show: Boolean) {
            zoomControls = show
        }

        fun setShowScaleBar(show: Boolean) {
            scaleBar = show
        }

        /** The preview draws no compass, tile info or map screen overlays: these stay as the host asks. */
        fun setShowCompass(show: Boolean) {
            compass = show
        }

        fun setShowAttribution(show: Boolean) {
            attribution = show
        }

        fun setShowTileInfo(show: Boolean) {
            tileInfo = show
        }

        fun setShowOverlays(show: Boolean) {
            overlays = show
        }

        /** The map keeps a route's walk position in its centre. */
        fun setFollowLocation(follow: Boolean) {
            followLocation = follow
        }

        /** The layer of a page shown in [fragment] reads its placeholder tiles through the fragment's app. */
        fun attachTo(fragment: Fragment) {
            (layer as? CachedTileLayer)?.setAppContext(fragment.requireContext())
        }
    }

    private lateinit var mapView: ScreenTileMapView2
    private lateinit var zoomButtons: View
    private var trackOverlay: TrackOverlay? = null
    private lateinit var loadingView: TextView
    private var listener: MapPreviewListener? = null
    private var followLocation = false
    private var routeOverlay: RouteOverlay? = null
    private var waypointOverlay: WaypointOverlay? = null
    private var config: MapPreviewConfig? = null
    private var markerOverlay: MarkerOverlay? = null
    private var titleView: TextView? = null
    private var interactive = true

    /** The text over the map's top edge (null: none). */
    var title: String? = null
        set(value) {
            field = value
            titleView?.text = value
        }

    /** false hides the +/- buttons over the map. */
    var showControls = true
        set(value) {
            field = value
            if (::zoomButtons.isInitialized && !value) zoomButtons.visibility = View.GONE
        }

    /** false: the map takes no touches and shows no zoom buttons (as the config's own flag). */
    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
    }

    /** Whether [initMap] has started the map. */
    fun isMapInitialized(): Boolean = config != null

    /** The host (parent fragment or activity) hears when the map is ready and its zoom level changes. */
    interface MapListener {
        fun onZoomLevelChanged(newZoomLevel: Int)

        fun onMapReady()
    }

    /** The +/- buttons over the map, whatever the config says. */
    fun setShowZoomControls(show: Boolean) {
        showControls = show
    }

    private fun mapListener(): MapListener? = parentFragment as? MapListener ?: activity as? MapListener

    /** Something to do with the map once it is ready. */
    fun interface MapReady {
        fun invoke(mapView: MapViewHolder)
    }

    /** The host's answer to taps on the preview. */
    interface MapPreviewListener {
        fun onSingleTapConfirmed(event: MotionEvent): Boolean
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        mapView = ScreenTileMapView2(ctx)
        zoomButtons = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(ctx).apply {
                text = "+"
                setOnClickListener { mapView.zoomIn(null) }
            })
            addView(Button(ctx).apply {
                text = "-"
                setOnClickListener { mapView.zoomOut(null) }
            })
        }
        loadingView = TextView(ctx).apply { visibility = View.GONE }
        titleView = TextView(ctx).apply { text = title }
        return FrameLayout(ctx).apply {
            addView(loadingView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            addView(mapView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(titleView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP))
            addView(zoomButtons, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
        }
    }

    /** A config for the map layer the user chose last ("map.layer.id"); null if that layer can't be had. */
    fun createMapConfig(ctx: Context): MapPreviewConfig? {
        val layerId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("map.layer.id", -1L)
        val layer = CacheDownloader.getOrCreate(ctx).getTiledLayer(ctx, layerId) ?: return null
        return MapPreviewConfig(layer, 0.0, 0.0, layer.minZoomLevel)
    }

    /** Like [createMapConfig], centred on [lat], [lon] at [zoom]. */
    fun createConfig(ctx: Context, lat: Double, lon: Double, zoom: Int): MapPreviewConfig? =
        createMapConfig(ctx)?.let { MapPreviewConfig(it.layer, lat, lon, zoom) }

    /** Draws [wp] on the map (in place of the one shown before); centres the map on it if the config says so. */
    fun setWaypoint(wp: Waypoint) {
        val overlay = waypointOverlay ?: WaypointOverlay(requireContext(), resources.getDimension(theme.Dimens.textSizeNormal)).also {
            waypointOverlay = it
            mapView.addOverlay(it)
        }
        overlay.setWaypoints(listOf(wp))
        if (config?.mapCenter == true) mapView.runWhenReady { mapView.centerOn(wp.latitude, wp.longitude) }
        mapView.invalidate()
    }

    /** Starts the map as [cfg] says. */
    fun initMap(ctx: Context, cfg: MapPreviewConfig) {
        config = cfg
        mapView.isClickable = cfg.isClickable
        mapView.isLongClickable = cfg.isLongClickable
        zoomButtons.visibility = if (cfg.zoomControls && cfg.interactive && interactive && showControls) View.VISIBLE else View.GONE
        if (!cfg.interactive || !interactive) mapView.setOnTouchListener { _, _ -> true }
        mapView.initialize(ctx, AppStorageHelper.getStorageRoot(ctx), cfg.layer, this, cfg.lat, cfg.lon, cfg.zoom)
        if (cfg.scaleBar) mapView.addOverlay(ScaleBarOverlay(ctx))
        followLocation = cfg.followLocation
        if (cfg.centerMarker) addMarker(ctx, GeoPoint(cfg.lat, cfg.lon))
    }

    fun setListener(listener: MapPreviewListener?) {
        this.listener = listener
    }

    /** The text shown over the map while the host loads what it will draw. */
    fun getLoadingView(): TextView = loadingView

    /** The map itself: centre, zoom, layer and redraw. */
    fun getMapEventHandler(): ScreenTileMapView2 = mapView

    /** Hides the controls over the map, so a capture of the view shows the map alone. */
    fun prepareForExport() {
        zoomButtons.visibility = View.GONE
        loadingView.visibility = View.GONE
    }

    /**
     * Draws [track] like [showTrack] with a walk along it; [onState] gets the walk's state (made
     * anew, at the track's first point) when given, otherwise the walk shown before stays.
     */
    fun showRoute(track: Track, zoomTo: Boolean, @Suppress("UNUSED_PARAMETER") trackId: Long = -1L,
                  @Suppress("UNUSED_PARAMETER") segment: Int = -1, onState: ((RouteOverlay.RouteState) -> Unit)? = null) {
        showTrack(track, zoomTo)
        val overlay = routeOverlay ?: RouteOverlay(requireContext()).also {
            routeOverlay = it
            mapView.addOverlay(it, MapViewHolder.LayerType.TOPMOST)
        }
        if (onState != null || overlay.state == null) {
            val state = RouteOverlay.RouteState(mapView, followLocation)
            track.segments.firstOrNull()?.points?.firstOrNull()?.let { state.position.setLatLon(it.latitude, it.longitude) }
            overlay.state = state
            onState?.invoke(state)
        }
    }

    /** Draws the stored route [routeId]; with [zoomTo] the map is fitted to it. */
    fun showRoute(routeId: Long, zoomTo: Boolean) {
        val points = RouteStore.getInstance(requireContext()).getPoints(routeId) ?: return
        val segment = Track.Segment().apply { for (p in points) add(sensors.TrackPoint(p.latitude, p.longitude, p.altitude)) }
        showRoute(Track().apply { addSegment(segment) }, zoomTo)
    }

    /** Outlines [bbox] on the map. */
    fun showBBox(bbox: BoundingBox) {
        mapView.addOverlay(BboxOverlay(requireContext(), bbox))
        mapView.invalidate()
    }

    /** Draws [track] (in place of the one shown before); with [zoomTo] the map is fitted to it. */
    fun showTrack(track: Track, zoomTo: Boolean) {
        val ctx = requireContext()
        val overlay = trackOverlay ?: TrackOverlay(
            ctx, MapIconProvider.IconEntry.TrackStart, MapIconProvider.IconEntry.TrackEnd,
            ContextCompat.getColor(ctx, ColorIds.track),
            DefaultPrefs.getTrackLineWidth(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))
        ).also {
            trackOverlay = it
            mapView.addOverlay(it)
        }
        overlay.setTrack(track, ContextCompat.getColor(ctx, ColorIds.track))
        var bbox: BoundingBox? = null
        for (segment in track.segments) for (p in segment.points.orEmpty()) {
            bbox = (bbox ?: BoundingBox(p.latitude, p.longitude, p.latitude, p.longitude)).extend(p)
        }
        if (zoomTo && bbox != null) {
            mapView.runWhenReady {
                val center = bbox.getCenter()
                mapView.setZoomLevel(mapView.getZoomLevelForBBox(bbox))
                mapView.centerOn(center.latitude, center.longitude)
            }
        }
        loadingView.visibility = View.GONE
        mapView.invalidate()
    }

    /** Draws the path through [points] and fits the map to [bbox]. */
    fun showPath(bbox: BoundingBox, points: List<GeoPoint>) {
        val segment = Track.Segment().apply { for (p in points) add(sensors.TrackPoint(p.latitude, p.longitude, p.altitude)) }
        showTrack(Track().apply { addSegment(segment) }, false)
        mapView.runWhenReady {
            val center = bbox.getCenter()
            mapView.setZoomLevel(mapView.getZoomLevelForBBox(bbox))
            mapView.centerOn(center.latitude, center.longitude)
        }
    }

    /** A pin on the map at a copy of [position]; moving the marker's position moves the pin. */
    fun addMarker(ctx: Context, position: GeoPoint): MarkerOverlay.Marker {
        val overlay = markerOverlay ?: MarkerOverlay(
            ctx, Color.BLACK, 8 * resources.displayMetrics.density, resources.getDimension(theme.Dimens.textSizeNormal), "", "", ""
        ).also {
            markerOverlay = it
            mapView.addOverlay(it, MapViewHolder.LayerType.TOPMOST)
        }
        return overlay.addMarker(GeoPoint(position.latitude, position.longitude, position.altitude), null).also { mapView.invalidate() }
    }

    /** Fits the map to [bbox] once it is laid out. */
    fun zoomToBoundingBox(bbox: BoundingBox) {
        mapView.runWhenReady {
            val center = bbox.getCenter()
            mapView.setZoomLevel(mapView.getZoomLevelForBBox(bbox))
            mapView.centerOn(center.latitude, center.longitude)
        }
    }

    fun redraw() = mapView.redraw()

    override fun onDestroyView() {
        mapView.release()
        trackOverlay = null
        routeOverlay = null
        waypointOverlay = null
        markerOverlay = null
        super.onDestroyView()
    }

    // The preview is only looked at: the map's events need no answer here, its host hears of
    // the map being ready and of zoom changes.
    override fun onViewAttached(view: MapViewHolder) {
        mapListener()?.onMapReady()
    }

    override fun onDoubleTap(e: MotionEvent): Boolean = false

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = listener?.onSingleTapConfirmed(e) ?: false

    override fun onMotionEvent(event: MotionEvent) {}

    override fun onScroll(x: Float, y: Float): Boolean = false

    override fun onZoomLevelChanged(newZoomLevel: Int) {
        mapListener()?.onZoomLevelChanged(newZoomLevel)
    }

    override fun onOverzoomChanged(overzoomFactor: Float) {}

    override fun onHeadingChanged(heading: Float) {}

    override fun onProjectionChanged(newProjection: Projection) {}
}
