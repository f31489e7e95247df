/*
 * Keeps at most one instance of each map overlay kind, keyed by the integer ids in OverlayIds, and
 * adds, styles, removes and persists these overlays on the wrapped MapViewHolder.
 * getOrCreateOverlay is the only place overlays are built: it reads style preferences, adds the
 * new overlay to a map layer and stores it in a field or in the GeoObjectHolder, while
 * removeOverlay takes it off the map and clears that slot. The same instance listens to shared
 * preferences, and to the waypoint and track databases once those overlays exist, and passes
 * changes, location, tracking and navigation updates to whichever overlays are present. saveState
 * and restoreState turn the overlays on the map into a list of ids plus per-overlay state keys,
 * with resolveOverlayId mapping classes back to ids. release has to be called to drop the
 * listeners.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.routes.TrackDatabase
import app.routes.WaypointDatabase
import design.DesignDimens
import layers.BboxOverlay
import layers.BoundingBoxOverlay
import app.waypoints.CircleOverlay
import layers.DirectionOverlay
import layers.DistanceOverlay
import layers.GeoLabelOverlay
import app.waypoints.GeoObjectOverlay
import layers.LabelView
import app.waypoints.LocationOverlay
import app.waypoints.MapOverlay
import layers.MarkerOverlay
import layers.ScaleBarOverlay
import app.waypoints.SearchResultsOverlay
import app.waypoints.TargetDistanceOverlay
import layers.SurfaceImageOverlay
import layers.TrackInfo
import layers.TrackOverlay
import y.WaypointOverlay
import navigation.NavigationState
import app.navigation.overlay.NavigableRouteOverlay
import app.navigation.overlay.RouteLinesOverlay
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.NetworkInfo2
import theme.Colors
import theme.CommonStrings
import theme.Dimens
import app.geo.BitFlags
import app.geo.Logger

/**
 * Every overlay built here is added to mapView. When geoObjects is given, the geo-object and
 * geo-label overlays are kept in it instead of in fields here. Without it, those two ids yield
 * null and are never created.
 */
class OverlayManager(
    ctx: Context,
    private val mapView: MapViewHolder,
    private val geoObjects: GeoObjectHolder? = null
) : TrackChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only the application context is kept. It is passed to overlays, resources and database
     * lookups in place of the constructor's ctx.
     */
    private val appContext = ctx.applicationContext

    /**
     * These are the default shared preferences. Every style value read at creation time comes from
     * them, and this manager listens to them from init until release.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * These two flags make each database listener registration happen at most once, and they let
     * release know which listeners to remove.
     */
    private var waypointListenerRegistered = false
    private var trackListenerRegistered = false

    init {
        // Registration happens at construction, so preference changes reach existing overlays from
        // the start. It lasts until release unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Make sure this manager is registered as listener with the `TrackDatabase`.
     */
    private fun registerTrackListener() {
        // The flag guards against adding this listener twice when the track overlay is created
        // again after a removal.
        if (!trackListenerRegistered) {
            // Registration is deferred until a track overlay exists, because getOrCreateOverlay
            // calls this only from the TRACK branch.
            TrackDatabase.getInstance(appContext).addListener(this)
            trackListenerRegistered = true
        }
    }

    /**
     * Make sure this manager is registered as listener with the `WaypointDatabase`.
     */
    private fun registerWaypointListener() {
        // The flag guards against double registration when the waypoint overlay is recreated.
        if (!waypointListenerRegistered) {
            // After this, onItemsUpdated and onItemsDeleted receive waypoint changes and forward
            // them to the waypoint overlay.
            WaypointDatabase.getInstance(appContext).addListener(this)
            waypointListenerRegistered = true
        }
    }

    /**
     * Remove this manager from the databases and from the preferences listeners.
     * Call this method to avoid memory leaks when the overlay manager is no longer needed.
     */
    fun release() {
        // getCachedInstance is used here, so removal only happens when the database instance still
        // exists. The flag is cleared either way.
        if (waypointListenerRegistered) {
            WaypointDatabase.getCachedInstance()?.removeListener(this)
            waypointListenerRegistered = false
        }
        if (trackListenerRegistered) {
            TrackDatabase.getCachedInstance()?.removeListener(this)
            trackListenerRegistered = false
        }
        // Overlays stay on the map view after release. Only the listener links are cut.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Each of these fields holds the single live instance for one overlay id, or null when that
     * overlay has not been created or was removed. getOrCreateOverlay fills a field and
     * removeOverlay clears it.
     */
    private var pickedOverlay: CircleOverlay? = null
    private var waypointOverlay: WaypointOverlay? = null
    private var trackOverlay: TrackOverlay? = null
    /**
     * This field holds either of the two live-track styles, LiveTrackOverlay1 or
     * LiveTrackOverlay2. refreshLiveTrackStyle swaps it when the style preference no longer
     * matches.
     */
    private var liveTrackOverlay: LocationTrackerBase? = null
    private var locationOverlay: LocationOverlay? = null
    private var gotoOverlay: TargetDistanceOverlay? = null
    private var routeOverlay: P2PRouteOverlay? = null
    private var searchOverlay: NavigableRouteOverlay? = null
    private var tileOverlay: RouteLinesOverlay? = null
    private var distanceOverlay: DistanceOverlay? = null
    private var gridOverlay: GridOverlay? = null
    private var surfaceImageOverlay: SurfaceImageOverlay? = null
    private var poiOverlay: CitiesOverlay? = null
    private var centerCoordsOverlay: LabelView? = null
    private var bboxOverlay: BboxOverlay? = null
    private var boundingBoxOverlay: BoundingBoxOverlay? = null
    private var markerOverlay: MarkerOverlay? = null
    private var scaleBarOverlay: ScaleBarOverlay? = null
    private var scaleOverlay: ScaleOverlay? = null
    private var searchResultsOverlay: SearchResultsOverlay? = null
    private var directionOverlay: DirectionOverlay? = null
    private var centerOverlay: TrackInfo? = null
    private var routeSourceOverlay: RouteEditOverlay? = null

    /**
     * The old live-track overlay is replaced by a freshly built one whenever its class no longer
     * matches the "pref_live_track_style_type_bc" flag. When the class already matches, nothing
     * happens.
     */
    private fun refreshLiveTrackStyle() {
        var overlay = liveTrackOverlay
        if (overlay != null) {
            val useColoredLine = prefs.getBoolean("pref_live_track_style_type_bc", false)
            val res = appContext.resources

            // createLiveTrackStyle builds LiveTrackOverlay1 when the flag is true and
            // LiveTrackOverlay2 when it is false. So a mismatch means flag false with
            // LiveTrackOverlay1 present, or flag true with LiveTrackOverlay2 present.
            val create = (!useColoredLine && overlay is LiveTrackOverlay1) ||
                    (useColoredLine && overlay is LiveTrackOverlay2)

            if (create) {
                // The old overlay is removed from the map and released before the replacement is
                // added, so only one live-track overlay is ever attached.
                mapView.removeOverlay(overlay)
                overlay.release()
                overlay = createLiveTrackStyle(res)
                liveTrackOverlay = overlay
                mapView.addOverlay(overlay)
            }
        }
    }

    /**
     * This builds the live-track overlay for the current style flag. The colored-line variant gets
     * the screen density, and the other variant gets a preference line width and a start-icon
     * switch.
     */
    private fun createLiveTrackStyle(res: Resources): LocationTrackerBase {
        val useColoredLine = prefs.getBoolean("pref_live_track_style_type_bc", false)
        // A stored color overrides the ColorIds.liveTrack resource default.
        val lineColor = prefs.getInt("pref_live_track_style_color", ContextCompat.getColor(appContext, ColorIds.liveTrack))

        return if (useColoredLine) {
            LiveTrackOverlay1(appContext, lineColor, res.displayMetrics.density, MapIconProvider.IconEntry.TrackStart)
        } else {
            val lineWidth = DefaultPrefs.getLiveTrackLineWidth(appContext, prefs)
            val trackOverlay = LiveTrackOverlay2(appContext, lineColor, lineWidth, MapIconProvider.IconEntry.TrackStart)
            trackOverlay.setShowStartIcon(prefs.getBoolean("pref_live_track_style_show_start_icon", true))
            trackOverlay
        }
    }

    /**
     * This returns null until the LOCATION overlay has been created, for example by
     * onLocationUpdate.
     */
    fun getLocationOverlay() = locationOverlay

    fun getMarkerOverlay() = markerOverlay

    /**
     * Create or get a pointer to the optionally created overlay.
     * @param id The id/type of the overlay. See the 'OverlayIds' object for available ids.
     * @param args Any optional argument. For example a line spacing for the `DistanceOverlay`.
     */
    @Synchronized
    fun getOrCreateOverlay(id: Int, vararg args: Any?): MapOverlay? {
        val res = appContext.resources

        when (id) {
            // The picked-location circle goes to the bottom of the overlay stack with a
            // translucent fill. This branch is the only creation path that invalidates the map
            // right away.
            OverlayIds.PICKED_LOCATION -> {
                if (pickedOverlay == null) {
                    val overlay = CircleOverlay(
                        appContext, res.getDimension(DimenIds.overlayRadius),
                        ContextCompat.getColor(appContext, Colors.circleStroke), res.getDimension(Dimens.circleStrokeWidth),
                        Color.parseColor("#88ffffff")
                    )
                    mapView.addOverlayAtBottom(overlay)
                    pickedOverlay = overlay
                    mapView.invalidate()
                }
                return pickedOverlay
            }
            OverlayIds.WAYPOINT -> {
                if (waypointOverlay == null) {
                    // The label text size comes from the string preference "wp.textsize", read
                    // through readTextSizePref.
                    val textSize = readTextSizePref("wp.textsize", "normal")
                    val wpo = WaypointOverlay(appContext, textSize)
                    val wpoLabelConfig = WaypointOverlay.LabelConfig()
                    // The label content flags are read once here. Later changes arrive through
                    // onSharedPreferenceChanged.
                    wpoLabelConfig.coords = prefs.getBoolean("wp.coords", true)
                    wpoLabelConfig.bearing = prefs.getBoolean("wp.bear", false)
                    wpoLabelConfig.distance = prefs.getBoolean("wp.dist", false)
                    wpo.setLabelConfig(wpoLabelConfig)
                    wpo.setShowLabels(prefs.getBoolean("wp.show_name", true))
                    wpo.setLabelScale(DefaultPrefs.getWaypointScale(prefs))
                    wpo.setLabelStyle(WaypointOverlay.LabelStyle.Focused)
                    mapView.addOverlay(wpo)
                    waypointOverlay = wpo
                    // Waypoint database changes only matter once this overlay exists, so the
                    // listener is registered here and not at construction.
                    registerWaypointListener()
                }
                return waypointOverlay
            }
            OverlayIds.TRACK -> {
                if (trackOverlay == null) {
                    // The stored "pref_track_style_color" becomes the overlay's default color.
                    // restoreState and getTrackColor use the same key for the first track.
                    val defaultColor = prefs.getInt("pref_track_style_color", ContextCompat.getColor(appContext, ColorIds.track))
                    val lineWidth = DefaultPrefs.getTrackLineWidth(appContext, prefs)
                    val to = TrackOverlay(
                        appContext, MapIconProvider.IconEntry.TrackStart, MapIconProvider.IconEntry.TrackEnd, defaultColor,
                        lineWidth
                    )
                    to.setShowStartIcon(prefs.getBoolean("pref_track_style_show_start_icon", true))
                    to.setShowEndIcon(prefs.getBoolean("pref_track_style_show_end_icon", true))
                    mapView.addOverlay(to)
                    // Registration happens before the field is set, and it only adds the listener
                    // on the first creation, because registerTrackListener checks its flag.
                    registerTrackListener()
                    trackOverlay = to
                }
                return trackOverlay
            }
            OverlayIds.LIVE_TRACK -> {
                // An existing live-track overlay is not rebuilt here. It is only checked against
                // the style preference and swapped if the style changed.
                if (liveTrackOverlay == null) {
                    val overlay = createLiveTrackStyle(res)
                    mapView.addOverlay(overlay)
                    liveTrackOverlay = overlay
                } else {
                    refreshLiveTrackStyle()
                }
                return liveTrackOverlay
            }
            OverlayIds.LOCATION -> {
                if (locationOverlay == null) {
                    val lo = LocationOverlay(appContext)
                    lo.setLineWidth(DefaultPrefs.getLocOverlayLineWidth(appContext, prefs))
                    lo.setColor(prefs.getInt("pref_loc_overlay_style_color", ContextCompat.getColor(appContext, ColorIds.locationOverlay)))
                    // The location marker is put on the TOPMOST layer, so it draws above the
                    // ordinary overlays.
                    mapView.addOverlay(lo, MapViewHolder.LayerType.TOPMOST)
                    locationOverlay = lo
                }
                return locationOverlay
            }
            OverlayIds.GOTO -> {
                if (gotoOverlay == null) {
                    // The goto target overlay uses the trackTint0 color and the design line width.
                    // Its target is set later by onTrackingUpdate.
                    val go = TargetDistanceOverlay(
                        appContext, MapIconProvider.IconEntry.TrackEnd, ContextCompat.getColor(
                            appContext,
                            ColorIds.trackTint0
                        ), res.getDimension(DesignDimens.lineWidth), true
                    )
                    mapView.addOverlay(go)
                    gotoOverlay = go
                }
                return gotoOverlay
            }
            OverlayIds.ROUTE -> {
                if (routeOverlay == null) {
                    // The route color comes through DefaultPrefs.getIntPref and not directly from
                    // prefs.getInt, unlike the track and live-track branches.
                    val defaultColor = DefaultPrefs.getInstance(appContext).getIntPref(prefs, "pref_route_style_color")
                    val lineWidth = DefaultPrefs.getRouteLineWidth(appContext, prefs)
                    val ro = P2PRouteOverlay(appContext, defaultColor, lineWidth)
                    ro.setShowStartIcon(prefs.getBoolean("pref_route_style_show_start_icon", true))
                    ro.setShowEndIcon(prefs.getBoolean("pref_route_style_show_end_icon", true))
                    mapView.addOverlay(ro)
                    routeOverlay = ro
                }
                return routeOverlay
            }
            OverlayIds.ROUTE_SOURCE -> {
                // An existing route-edit overlay is returned even when it has been taken off the
                // map. In that case it is put back first.
                routeSourceOverlay?.let { source ->
                    // re-add the existing overlay if it is no longer part of the map
                    if (mapView.getMapOverlays().none { it is RouteEditOverlay }) {
                        mapView.addOverlay(source)
                    }
                    return source
                }
                val color = DefaultPrefs.getInstance(appContext).getIntPref(prefs, "pref_route_style_color")
                val lineWidth = DefaultPrefs.getRouteLineWidth(appContext, prefs)

                // The new instance is stored before it is added, so the return below can never be
                // null on this path.
                RouteEditOverlay(appContext, color, lineWidth, null, true).let { routeEditOverlay ->
                    routeSourceOverlay = routeEditOverlay
                    mapView.addOverlay(routeEditOverlay)
                }
                return routeSourceOverlay
            }
            OverlayIds.SEARCH_ROUTE -> {
                if (searchOverlay == null) {
                    val no = NavigableRouteOverlay(appContext)
                    mapView.addOverlay(no)
                    searchOverlay = no
                }
                return searchOverlay
            }
            OverlayIds.SEARCH_TILE -> {
                if (tileOverlay == null) {
                    val to = RouteLinesOverlay(appContext)
                    mapView.addOverlay(to)
                    tileOverlay = to
                }
                return tileOverlay
            }
            OverlayIds.DISTANCES -> {
                if (distanceOverlay == null) {
                    val labelXOffset = res.getDimensionPixelOffset(DimenIds.distanceLabelOffset)
                    // A line spacing is taken from args only when exactly one Float is passed. For
                    // example, getOrCreateOverlay(DISTANCES, 12f) gives 12f. getOverlay passes a
                    // single null, so it falls back to the resource dimension. Arguments are
                    // ignored once the overlay exists.
                    val lineSpacing = if (args.size == 1 && args[0] is Float) args[0] as Float else res.getDimension(DimenIds.distanceLineWidth)
                    val lineWidth = res.getDimension(DimenIds.distanceLineWidth)
                    val textSize = res.getDimension(DimenIds.distanceTextSize)

                    val dbo = DistanceOverlay(appContext, labelXOffset, lineWidth, lineSpacing, textSize, 1)
                    // The distance lines go to the bottom of the stack, under the other overlays.
                    mapView.addOverlayAtBottom(dbo)
                    distanceOverlay = dbo
                }
                return distanceOverlay
            }
            OverlayIds.GRID -> {
                if (gridOverlay == null) {
                    // The grid's coordinate system comes from the string preference
                    // "list_gridoverlay_type", which defaults to "latlon". It can be changed later
                    // through onSharedPreferenceChanged.
                    val coordSys = DefaultPrefs.getCoordinateSystem(prefs.getString("list_gridoverlay_type", "latlon"))

                    val go = GridOverlay(appContext, coordSys)
                    go.setLabelSize(DefaultPrefs.getGridLabelSize(appContext, prefs))
                    go.setLineColor(DefaultPrefs.getGridLineColor(appContext, prefs))
                    go.setLineWidth(DefaultPrefs.getGridLineWidth(appContext, prefs))
                    // The grid is placed on the GROUND layer, beneath the regular overlays.
                    mapView.addOverlay(go, MapViewHolder.LayerType.GROUND)
                    gridOverlay = go
                }
                return gridOverlay
            }
            OverlayIds.SURFACE_IMAGE -> {
                if (surfaceImageOverlay == null) {
                    // When the constructor throws, the exception is logged, the field stays null
                    // and the caller gets null.
                    try {
                        surfaceImageOverlay = SurfaceImageOverlay(appContext)
                        mapView.addOverlay(surfaceImageOverlay!!)
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
                return surfaceImageOverlay
            }
            OverlayIds.POI -> {
                if (poiOverlay == null) {
                    poiOverlay = CitiesOverlay(appContext)
                    mapView.addOverlay(poiOverlay!!)
                }
                return poiOverlay
            }
            OverlayIds.CENTER_COORDS -> {
                // The center coordinates label is added at the bottom like the distance overlay.
                // It is looked up later by its class LabelView.
                if (centerCoordsOverlay == null) {
                    centerCoordsOverlay = LabelView(appContext)
                    mapView.addOverlayAtBottom(centerCoordsOverlay!!)
                }
                return centerCoordsOverlay
            }
            OverlayIds.BBOX -> {
                if (bboxOverlay == null) {
                    val bo = BboxOverlay(appContext)
                    mapView.addOverlay(bo)
                    bboxOverlay = bo
                }
                return bboxOverlay
            }
            OverlayIds.BOUNDING_BOX -> {
                if (boundingBoxOverlay == null) {
                    // The generic bounding box is built from a handle size, two fixed colors and
                    // the shared overlay radius dimension.
                    boundingBoxOverlay = BoundingBoxOverlay(
                        res.getDimensionPixelSize(DimenIds.bboxHandleSize),
                        Color.parseColor("#66000000"),
                        Color.parseColor("#ff3333cc"),
                        res.getDimension(DimenIds.overlayRadius)
                    )
                    mapView.addOverlay(boundingBoxOverlay!!)
                }
                return boundingBoxOverlay
            }
            OverlayIds.MARKER -> {
                if (markerOverlay == null) {
                    // The marker text size uses its own preference "mrkr.textsize", with the
                    // default "normal" from readTextSizePref.
                    val textSize = readTextSizePref("mrkr.textsize")

                    val textColor = ContextCompat.getColor(appContext, Colors.markerText)
                    val labelOffset = res.getDimension(DimenIds.markerLabelOffset)
                    val mo = MarkerOverlay(
                        appContext, textColor, labelOffset, textSize,
                        appContext.getString(StringIds.markerNameLabel),
                        appContext.getString(StringIds.markerCoordsLabel),
                        appContext.getString(StringIds.markerDistanceLabel)
                    )
                    // The marker overlay shares the TOPMOST layer with the location marker.
                    mapView.addOverlay(mo, MapViewHolder.LayerType.TOPMOST)
                    markerOverlay = mo
                }
                return markerOverlay
            }
            OverlayIds.SCALE_BAR -> {
                if (scaleBarOverlay == null) {
                    val sbo = ScaleBarOverlay(appContext).apply {
                        // The scale bar is scaled with the same preference factor as waypoint
                        // labels, DefaultPrefs.getWaypointScale.
                        setScale(DefaultPrefs.getWaypointScale(prefs))
                    }
                    mapView.addOverlay(sbo, MapViewHolder.LayerType.TOPMOST)
                    scaleBarOverlay = sbo
                }
                return scaleBarOverlay
            }
            OverlayIds.SCALE -> {
                if (scaleOverlay == null) {
                    scaleOverlay = ScaleOverlay(appContext, null).also { so ->
                        mapView.addOverlay(so)
                    }
                }
                return scaleOverlay
            }
            OverlayIds.GEO_OBJECT -> {
                // Without a GeoObjectHolder this id cannot be created and null is returned. The
                // overlay lives in the holder and not in a field here.
                val holder = geoObjects ?: return null
                if (holder.getObjectOverlay() == null) {
                    val to = GeoObjectOverlay(appContext)
                    mapView.addOverlay(to, MapViewHolder.LayerType.GROUND)
                    holder.setObjectOverlay(to)
                }
                return holder.getObjectOverlay()
            }
            OverlayIds.GEO_LABEL -> {
                val holder = geoObjects ?: return null
                if (holder.getLabelOverlay() == null) {
                    // Geo labels reuse the waypoint text size preference "wp.textsize".
                    val textSize = readTextSizePref("wp.textsize", "normal")
                    val to = GeoLabelOverlay(appContext, textSize)
                    mapView.addOverlay(to, MapViewHolder.LayerType.GROUND)
                    holder.setLabelOverlay(to)
                }
                return holder.getLabelOverlay()
            }
            OverlayIds.SEARCH_RESULTS -> {
                if (searchResultsOverlay == null) {
                    searchResultsOverlay = SearchResultsOverlay(appContext).also { sro ->
                        mapView.addOverlay(sro)
                    }
                }
                return searchResultsOverlay
            }
            OverlayIds.DIRECTION -> {
                if (directionOverlay == null) {
                    directionOverlay = DirectionOverlay(appContext).also { itDO ->
                        mapView.addOverlay(itDO)
                    }
                }
                return directionOverlay
            }
            OverlayIds.CENTER_OVERLAY -> {
                if (centerOverlay == null) {
                    centerOverlay = TrackInfo(appContext).also { ti ->
                        mapView.addOverlay(ti)
                    }
                }
                return centerOverlay
            }
        }
        // This is reached only for ids with no branch above. Callers get null and the map is left
        // unchanged.
        return null
    }

    /**
     * Get the read preference value and return the font size related to the value.
     * Important: make sure that the preference has a String(!) value!
     */
    private fun readTextSizePref(prefsKey: String, default: String = "normal"): Float {
        val res = appContext.resources
        return when (prefs.getString(prefsKey, default)) {
            "large" -> res.getDimension(Dimens.textSizeLarge)
            "small" -> res.getDimension(DimenIds.textSizeSmall)
            else -> res.getDimension(Dimens.textSizeNormal)
        }
    }

    /**
     * Add the given route point to the route overlay if it is enabled.
     */
    fun addRoutePoint(newRoutePoint: GeoPoint) {
        // A point is only added when the route overlay exists and is enabled. This call never
        // creates it, unlike onTrackingUpdate.
        routeOverlay?.takeIf { it.isEnabled }?.addPoint(newRoutePoint)
    }

    fun getRouteOverlay() = routeOverlay

    fun getSearchResultsOverlay() = searchResultsOverlay

    fun getTrackOverlay() = trackOverlay

    fun getBoundingBoxOverlay() = boundingBoxOverlay

    /**
     * Get a list of all overlays of the map view that are not excluded.
     */
    fun getVisibleOverlays(): ArrayList<MapOverlay> {
        val result = ArrayList<MapOverlay>()
        mapView.getMapOverlays().forEach { mo -> if (isSaveable(mo)) result.add(mo) }
        mapView.getViewOverlays().forEach { vo -> if (isSaveable(vo)) result.add(vo) }
        return result
    }

    /**
     * The result contains only OverlayIds.GRID, and only when the grid exists and is enabled.
     * Otherwise it is an empty list.
     */
    fun getGridOverlayIds(): List<Int> = ArrayList<Int>().also { result ->
        gridOverlay?.let { go ->
            if (go.isEnabled) result.add(OverlayIds.GRID)
        }
    }

    /**
     * @return true if the given `MapOverlay` is not part of EXCLUDED_OVERLAY_IDS
     */
    private fun isSaveable(mo: MapOverlay) = !EXCLUDED_OVERLAY_IDS.contains(resolveOverlayId(mo.javaClass))

    fun getWaypointOverlay() = waypointOverlay

    /**
     * Remove the given overlay identified by the id if it exists.
     * Otherwise do nothing.
     */
    fun removeOverlay(id: Int) {
        var redraw = false
        when (id) {
            OverlayIds.PICKED_LOCATION -> pickedOverlay?.let { overlay ->
                overlay.isEnabled = false
                if (mapView.removeOverlay(overlay)) redraw = true
                pickedOverlay = null
            }
            OverlayIds.WAYPOINT -> waypointOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                o.release()
                waypointOverlay = null
            }
            OverlayIds.TRACK -> trackOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                o.release()
                trackOverlay = null
            }
            OverlayIds.LIVE_TRACK -> liveTrackOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                o.release()
                liveTrackOverlay = null
            }
            OverlayIds.LOCATION -> locationOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                o.release()
                locationOverlay = null
            }
            OverlayIds.GOTO -> gotoOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                gotoOverlay = null
            }
            OverlayIds.ROUTE -> routeOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                routeOverlay = null
            }
            OverlayIds.ROUTE_SOURCE -> routeSourceOverlay?.let { o ->
                mapView.removeOverlay(o)
                o.release()
                routeSourceOverlay = null
            }
            OverlayIds.SEARCH_ROUTE -> searchOverlay?.let { o ->
                mapView.removeOverlay(o)
                o.release()
                searchOverlay = null
            }
            OverlayIds.SEARCH_TILE -> tileOverlay?.let { o ->
                mapView.removeOverlay(o)
                o.release()
                tileOverlay = null
            }
            OverlayIds.DISTANCES -> distanceOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                distanceOverlay = null
            }
            OverlayIds.GRID -> gridOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                gridOverlay = null
            }
            OverlayIds.SURFACE_IMAGE -> surfaceImageOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                o.release()
                surfaceImageOverlay = null
            }
            OverlayIds.POI -> poiOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                poiOverlay = null
            }
            OverlayIds.CENTER_COORDS -> centerCoordsOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                centerCoordsOverlay = null
            }
            OverlayIds.BBOX -> bboxOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                bboxOverlay = null
            }
            OverlayIds.BOUNDING_BOX -> boundingBoxOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                boundingBoxOverlay = null
            }
            OverlayIds.MARKER -> markerOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                markerOverlay = null
            }
            OverlayIds.SCALE_BAR -> scaleBarOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                scaleBarOverlay = null
            }
            OverlayIds.SCALE -> scaleOverlay?.let { o ->
                if (mapView.removeOverlay(o)) redraw = true
                o.release()
                scaleOverlay = null
            }
            // Geo overlays are cleared in the holder and not in a field. Without a holder nothing
            // happens.
            OverlayIds.GEO_OBJECT -> geoObjects?.let { holder ->
                holder.getObjectOverlay()?.let { overlay ->
                    if (mapView.removeOverlay(overlay)) redraw = true
                    holder.setObjectOverlay(null)
                }
            }
            OverlayIds.GEO_LABEL -> geoObjects?.let { holder ->
                holder.getLabelOverlay()?.let { overlay ->
                    if (mapView.removeOverlay(overlay)) redraw = true
                    holder.setLabelOverlay(null)
                }
            }

            OverlayIds.SEARCH_RESULTS -> {
                searchResultsOverlay?.let { o ->
                    if (mapView.removeOverlay(o)) redraw = true
                    searchResultsOverlay = null
                }
            }
            OverlayIds.DIRECTION -> {
                directionOverlay?.let { o ->
                    if (mapView.removeOverlay(o)) redraw = true
                    directionOverlay = null
                }
            }
            OverlayIds.CENTER_OVERLAY -> {
                centerOverlay?.let { o ->
                    if (mapView.removeOverlay(o)) redraw = true
                }
                // Unlike the other branches, the slot is cleared even when centerOverlay was
                // already null.
                centerOverlay = null
            }
        }
        if (redraw) mapView.invalidate()
    }

    /**
     * Create an unique key for each type of layer.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private fun layerPrefKey(id: Int): String = "layer$id"

    /**
     * Restore all the layers state and add them to the map.
     */
    fun restoreState(ctx: Context, savedInstanceState: Bundle) {
        val visibleOverlays = savedInstanceState.getIntegerArrayList("overlays")

        visibleOverlays?.forEach { id ->
            getOverlay(id)?.let { it ->
                it.onRestoreState(ctx, savedInstanceState, layerPrefKey(id))
                // The track overlay restores only track ids. The tracks themselves are reloaded
                // from the database and added again, with each one colored by its position in the
                // id array.
                if (it is TrackOverlay) {
                    it.trackIdArray()?.let { ids ->
                        val tdb = TrackDatabase.getInstance(ctx)
                        for (i in ids.indices) {
                            val trackId = ids[i]
                            // A -1 entry is skipped. Ids the database no longer returns are
                            // skipped as well, through the null result of getTrack.
                            if (trackId != -1L) {
                                tdb.getTrack(trackId)?.also { t ->
                                    it.addTrack(t, getTrackColor(prefs, ctx, i))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The holder's geo overlays are added to the GROUND layer again, whether or not the loop
        // above created them.
        geoObjects?.let { holder ->
            holder.getObjectOverlay()?.let { overlay ->
                mapView.addOverlay(overlay, MapViewHolder.LayerType.GROUND)
            }
            holder.getLabelOverlay()?.let { overlay ->
                mapView.addOverlay(overlay, MapViewHolder.LayerType.GROUND)
            }
        }
    }

    /**
     * This saves every overlay currently on the map or view list whose class resolves to a known
     * id. Each overlay writes its own state and its id is added to the "overlays" list. The picked
     * circle and the distance overlay are never saved.
     */
    fun saveState(outState: Bundle) {
        val mapOverlays = mapView.getMapOverlays()
        val viewOverlays = mapView.getViewOverlays()
        val allOverlays = ArrayList<MapOverlay>().also { list ->
            list.addAll(mapOverlays)
            list.addAll(viewOverlays)
        }

        val visibleOverlays = ArrayList<Int>()
        allOverlays.forEach { mo ->
            val c = mo.javaClass
            if (c != CircleOverlay::class.java && c != DistanceOverlay::class.java) {
                // A surface image overlay is not saved. It is left out of the "overlays" list, so
                // restoreState never recreates it; it stays on the map until the map view is released.
                if (c != SurfaceImageOverlay::class.java) {
                    val id = resolveOverlayId(mo.javaClass)
                    // Overlays whose class resolveOverlayId does not know, with id -1, are skipped
                    // and are not recreated on restore.
                    if (id != -1) {
                        mo.onSaveState(outState, layerPrefKey(id))
                        visibleOverlays.add(id)
                    }
                }
            }
        }

        // save the list of the visible/enabled overlays to state
        outState.putIntegerArrayList("overlays", visibleOverlays)
    }

    /**
     * The IDs that are related to the overlays.
     */
    private object OverlayIds {
        const val PICKED_LOCATION: Int = 1

        const val WAYPOINT: Int = 2

        const val TRACK: Int = 3

        const val LIVE_TRACK: Int = 5

        /**
         * The current location marker
         */
        const val LOCATION: Int = 6

        const val GOTO: Int = 7

        const val ROUTE_SOURCE: Int = 9

        const val ROUTE: Int = 10

        const val DISTANCES: Int = 11

        /**
         * A coordinate grid.
         */
        const val GRID: Int = 12

        const val BBOX: Int = 14

        /**
         * The generic [BoundingBoxOverlay]
         */
        const val BOUNDING_BOX: Int = 15

        const val MARKER: Int = 24

        const val SCALE_BAR: Int = 25

        const val SCALE: Int = 26

        const val GEO_OBJECT: Int = 27

        const val SEARCH_RESULTS: Int = 28

        const val SEARCH_ROUTE: Int = 29

        const val SEARCH_TILE: Int = 30

        const val GEO_LABEL: Int = 31

        const val SURFACE_IMAGE: Int = 101

        const val POI: Int = 102

        const val CENTER_COORDS: Int = 103

        const val DIRECTION: Int = 104

        const val CENTER_OVERLAY: Int = 105
    }

    companion object {
        /**
         * These overlays are left out of getVisibleOverlays, and updateOverlayVisibility always
         * keeps them.
         */
        private val EXCLUDED_OVERLAY_IDS = listOf(OverlayIds.PICKED_LOCATION, OverlayIds.DISTANCES, OverlayIds.ROUTE_SOURCE)

        /**
         * Classes are matched exactly with equality, so a subclass of a listed overlay resolves to
         * -1. Both live-track styles map to the same LIVE_TRACK id.
         */
        private fun resolveOverlayId(c: Class<*>) = when (c) {
            CircleOverlay::class.java -> OverlayIds.PICKED_LOCATION
            WaypointOverlay::class.java -> OverlayIds.WAYPOINT
            TrackOverlay::class.java -> OverlayIds.TRACK
            LiveTrackOverlay1::class.java -> OverlayIds.LIVE_TRACK
            LiveTrackOverlay2::class.java -> OverlayIds.LIVE_TRACK
            LocationOverlay::class.java -> OverlayIds.LOCATION
            TargetDistanceOverlay::class.java -> OverlayIds.GOTO
            RouteEditOverlay::class.java -> OverlayIds.ROUTE_SOURCE
            P2PRouteOverlay::class.java -> OverlayIds.ROUTE
            NavigableRouteOverlay::class.java -> OverlayIds.SEARCH_ROUTE
            RouteLinesOverlay::class.java -> OverlayIds.SEARCH_TILE
            DistanceOverlay::class.java -> OverlayIds.DISTANCES
            GridOverlay::class.java -> OverlayIds.GRID
            SurfaceImageOverlay::class.java -> OverlayIds.SURFACE_IMAGE
            CitiesOverlay::class.java -> OverlayIds.POI
            LabelView::class.java -> OverlayIds.CENTER_COORDS
            MarkerOverlay::class.java -> OverlayIds.MARKER
            ScaleBarOverlay::class.java -> OverlayIds.SCALE_BAR
            BoundingBoxOverlay::class.java -> OverlayIds.BOUNDING_BOX
            BboxOverlay::class.java -> OverlayIds.BBOX
            GeoObjectOverlay::class.java -> OverlayIds.GEO_OBJECT
            SearchResultsOverlay::class.java -> OverlayIds.SEARCH_RESULTS
            DirectionOverlay::class.java -> OverlayIds.DIRECTION
            TrackInfo::class.java -> OverlayIds.CENTER_OVERLAY
            else -> -1
        }

        /**
         * The index is reduced modulo 4 to pick one of four tint colors. For example, 6 % 4 = 2
         * gives trackTint2. Kotlin's % keeps the sign, so a negative index such as -1 gives -1 and
         * falls to the else branch, trackTint0.
         */
        fun getTintColor(ctx: Context, tintIdx: Int): Int {
            val colorId = when (tintIdx % 4) {
                0 -> ColorIds.trackTint0
                1 -> ColorIds.trackTint1
                2 -> ColorIds.trackTint2
                3 -> ColorIds.trackTint3
                else -> ColorIds.trackTint0
            }
            return ContextCompat.getColor(ctx, colorId)
        }

        fun getTrackColor(prefs: SharedPreferences, ctx: Context, tintIdx: Int): Int {
            // Every fourth track, at index 0, 4, 8 and so on, uses the user's
            // "pref_track_style_color" with trackTint0 as the default. Other indices use the tint
            // cycle. For example, index 5 gives 5 % 4 = 1, which is trackTint1.
            return if (tintIdx % 4 == 0) prefs.getInt(
                "pref_track_style_color",
                ContextCompat.getColor(ctx, ColorIds.trackTint0)
            ) else {
                getTintColor(ctx, tintIdx % 4)
            }
        }
    }

    /**
     * The overlay's own title wins. Only when getTitle returns null is a label chosen from the
     * overlay's resolved id. A null overlay, or an id without a case here, gives the unknown
     * label.
     */
    fun getTitle(ctx: Context, o: MapOverlay?): String {
        if (o == null) {
            return StringHelper.getStringSafe(ctx, CommonStrings.unknownLabel)
        }

        val title = o.getTitle(ctx)
        if (title != null) return title

        return when (resolveOverlayId(o.javaClass)) {
            OverlayIds.LOCATION -> ctx.getString(CommonStrings.locationLabel)
            OverlayIds.TRACK -> {
                val to = o as TrackOverlay
                val segCnt = to.segmentCount()
                val pointCnt = to.pointCount()
                val res = ctx.resources
                // A count or detail suffix is added only when there is more than one segment or
                // point. The point count is appended only when pointCnt > 1, so 2 segments and 1
                // point give only the segment-count plural. With 1 and 1, the noDetails string is
                // returned.
                if (segCnt > 1 || pointCnt > 1) StringBuilder(ctx.getString(StringIds.trackTitle)).also { sb ->
                    sb.append(" (")
                    sb.append(res.getQuantityString(StringResourceIds.segmentCountPlural, segCnt, segCnt))
                    if (pointCnt > 1) {
                        sb.append(", ")
                        sb.append(res.getQuantityString(StringResourceIds.pointCountPlural, pointCnt, pointCnt))
                    }
                    sb.append(")")
                }.toString()
                else
                    ctx.getString(CommonStrings.noDetails)
            }
            // The waypoint title carries the current waypoint count in parentheses.
            OverlayIds.WAYPOINT -> "${ctx.getString(StringIds.waypointTitle)} (${(o as WaypointOverlay).getWaypointCount()})"
            OverlayIds.BOUNDING_BOX -> "BBox"
            OverlayIds.MARKER -> ctx.getString(StringIds.markerTitle)
            OverlayIds.SCALE_BAR -> "Scale Bar"
            OverlayIds.ROUTE_SOURCE -> ctx.getString(StringIds.routeTitle)
            OverlayIds.ROUTE -> ctx.getString(StringIds.routeTitle)
            OverlayIds.LIVE_TRACK -> ctx.getString(StringIds.liveTrackTitle)
            OverlayIds.SURFACE_IMAGE -> "Surface Image"
            OverlayIds.GOTO -> ctx.getString(StringIds.gotoTitle)
            OverlayIds.GRID -> ctx.getString(StringIds.gridTitle)
            OverlayIds.CENTER_COORDS -> "Center Coords"
            else -> StringHelper.getStringSafe(ctx, CommonStrings.unknownLabel)
        }
    }

    /**
     * Get the overlay. If it is not yet there, create it.
     *
     * Note, if the creation of the overlay is possible depends on the overlay type.
     */
    fun getOverlay(id: Int): MapOverlay? = getOrCreateOverlay(id, null)

    /**
     * Tracks and/or waypoints have been changed.
     */
    override fun onItemsUpdated(type: TrackChangeListener.ChangeType, ids: LongArray) {
        // Only waypoint changes are handled. Each changed id is looked up and refreshed on the
        // waypoint overlay. Track updates and other types are ignored, and an empty id array
        // causes no redraw.
        when (type) {
            TrackChangeListener.ChangeType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    ids.forEach { id -> addWaypoint(appContext, id) }
                    mapView.invalidate()
                }
            }
            else -> {}
        }
    }

    /**
     * Most ids report whether the overlay object exists. DISTANCES, GEO_OBJECT, GEO_LABEL and
     * SEARCH_RESULTS also require the overlay to be enabled. Ids without a case here, such as
     * MARKER, POI or SCALE, always report false.
     */
    fun isOverlayReady(id: Int) = when (id) {
        OverlayIds.WAYPOINT -> waypointOverlay != null
        OverlayIds.ROUTE -> routeOverlay != null
        OverlayIds.GRID -> gridOverlay != null
        OverlayIds.TRACK -> trackOverlay != null
        OverlayIds.LOCATION -> locationOverlay != null
        OverlayIds.LIVE_TRACK -> liveTrackOverlay != null
        OverlayIds.GOTO -> gotoOverlay != null
        OverlayIds.DISTANCES -> distanceOverlay?.isEnabled == true
        OverlayIds.SEARCH_ROUTE -> searchOverlay != null
        OverlayIds.SEARCH_TILE -> tileOverlay != null
        OverlayIds.SURFACE_IMAGE -> surfaceImageOverlay != null
        OverlayIds.BOUNDING_BOX -> boundingBoxOverlay != null
        OverlayIds.BBOX -> bboxOverlay != null
        OverlayIds.GEO_OBJECT -> geoObjects?.getObjectOverlay()?.isEnabled == true
        OverlayIds.GEO_LABEL -> geoObjects?.getLabelOverlay()?.isEnabled == true
        OverlayIds.SEARCH_RESULTS -> searchResultsOverlay?.isEnabled == true
        OverlayIds.CENTER_OVERLAY -> centerOverlay != null
        OverlayIds.SCALE_BAR -> scaleBarOverlay != null
        else -> false
    }

    /**
     * Disabling the surface image removes it from the map entirely and returns true. For every
     * other case, the overlay's enabled flag is set, the map is invalidated and false is returned,
     * so the result tells the caller whether the overlay was removed.
     */
    fun setOverlayEnabled(o: MapOverlay?, enable: Boolean): Boolean {
        if (o == null) return false
        if (enable.not()) {
            when (resolveOverlayId(o.javaClass)) {
                OverlayIds.SURFACE_IMAGE -> {
                    // This removes the manager's own surface image slot, not necessarily the
                    // overlay passed in as o.
                    removeOverlay(OverlayIds.SURFACE_IMAGE)
                    return true
                }
            }
        }
        o.isEnabled = enable
        mapView.invalidate()
        return false
    }

    /**
     * This runs three independent decisions, for live track, goto target and route. In each, the
     * first matching branch wins. The decisions are followed by a location-overlay check and a
     * cleanup when no flags are set.
     */
    fun onTrackingUpdate(trackingBinder: TrackingService.TrackingBinder?, updateFlags: Int, accuracy: Int) {
        // live track
        when {
            BitFlags.has(updateFlags, TrackingService.STATE_RECORDING) -> {
                // getOverlay creates the live-track overlay, or swaps its style, if needed. Only
                // the LiveTrackOverlay2 style is asked to fetch the track, because the safe cast
                // gives null for the other style.
                val lto = getOverlay(OverlayIds.LIVE_TRACK) as? LiveTrackOverlay2
                lto?.fetchTrackAsync()

                // While recording, the location marker is created if it does not exist yet. The
                // result is not used.
                getOverlay(OverlayIds.LOCATION)
            }

            BitFlags.has(updateFlags, TrackingService.STATE_RECORDING_PAUSED) -> {
                val lto = getOverlay(OverlayIds.LIVE_TRACK) as? LiveTrackOverlay2
                lto?.updateForPause()
            }

            // The live track is dropped only when tracking has stopped and the overlay still
            // exists. This branch is not reached while recording or paused, because those branches
            // come first.
            !BitFlags.has(updateFlags, TrackingService.STATE_TRACKING) && isOverlayReady(OverlayIds.LIVE_TRACK) -> {
                removeOverlay(OverlayIds.LIVE_TRACK)
            }
        }

        // goto target
        when {
            BitFlags.has(updateFlags, TrackingService.CAPABILITY_DESTINATION) -> {
                trackingBinder?.also { these ->
                    try {
                        val targetLocation = these.getLocation()
                        val targetName = these.getTrackName()
                        // A target is set only when the binder returns both a location and a name.
                        // getOverlay creates the goto overlay if needed, so the cast always has an
                        // instance.
                        if (targetLocation != null && targetName != null) {
                            (getOverlay(OverlayIds.GOTO) as TargetDistanceOverlay).setTarget(targetLocation, targetName)
                        }

                        getOverlay(OverlayIds.LOCATION)
                    } catch (e: RemoteException) {
                        Logger.logException(e)
                    }
                }
            }

            // When no goto is active anymore, the existing target overlay is removed.
            !BitFlags.has(updateFlags, TrackingService.STATE_GOTO) && isOverlayReady(OverlayIds.GOTO) -> {
                removeOverlay(OverlayIds.GOTO)
            }
        }

        // route
        when {
            BitFlags.has(updateFlags, TrackingService.CAPABILITY_ROUTE) -> {
                trackingBinder?.also { these ->
                    try {
                        // Each route point received from the binder is appended to the route
                        // overlay, which is created on first use. A null point adds nothing.
                        these.getRoutePoint()?.also { routePoint ->
                            (getOverlay(OverlayIds.ROUTE) as P2PRouteOverlay?)?.also { ro ->
                                ro.addPoint(routePoint)
                            }
                        }
                    } catch (e: RemoteException) {
                        Logger.logException(e)
                    }
                }
            }

            !BitFlags.has(updateFlags, TrackingService.STATE_ROUTE) && isOverlayReady(OverlayIds.ROUTE) -> {
                val ro = getOverlay(OverlayIds.ROUTE) as P2PRouteOverlay
                routeOverlay?.addPoint(null)
            }
        }

        if (BitFlags.has(updateFlags, 4096)) {
            getOverlay(OverlayIds.LOCATION)
        }

        when (updateFlags) {
            // just clean up
            0 -> {
                // When no flag is set at all, the location marker's network info is cleared.
                locationOverlay?.setNetworkInfo(null)
            }
        }
    }

    /**
     * Performs cleanup of not selected overlays.
     */
    @Synchronized
    fun updateOverlayVisibility(updateFlags: Int) {
        val visibleLayers = HashSet<Int>().also { list ->
            if (BitFlags.has(updateFlags, 528)) {
                list.add(OverlayIds.GOTO)
                list.add(OverlayIds.LOCATION)
            }

            if (BitFlags.has(updateFlags, 130)) {
                list.add(OverlayIds.LIVE_TRACK)
                list.add(OverlayIds.LOCATION)
            }

            if (BitFlags.has(updateFlags, 1056)) {
                list.add(OverlayIds.ROUTE)
                list.add(OverlayIds.LOCATION)
            }

            // The picked circle, the distance lines and the route-edit overlay always survive this
            // cleanup.
            list.addAll(EXCLUDED_OVERLAY_IDS)
        }

        var redraw = false
        // The loop runs over this separate list, so removeOverlay detaching overlays from the map
        // view does not change what is being iterated.
        val allOverlays = ArrayList<MapOverlay>().also { list ->
            list.addAll(mapView.getMapOverlays())
            list.addAll(mapView.getViewOverlays())
        }

        allOverlays.forEach { mo ->
            val id = resolveOverlayId(mo.javaClass)
            if (!visibleLayers.contains(id)) {
                // For an overlay whose class resolves to -1, removeOverlay does nothing. redraw is
                // still set, so the map is redrawn anyway.
                removeOverlay(id)
                redraw = true
            }
        }

        if (redraw) mapView.invalidate()
    }

    /**
     * The deleted points are removed from the route overlay. When no points are left, the overlay
     * is disabled and removed, and a later route update builds a new one.
     */
    fun onRoutePointsDeleted(deletedIds: ArrayList<Long>) {
        routeOverlay?.also { ro ->
            ro.removePoints(deletedIds)
            if (ro.pointCount() == 0) {
                ro.isEnabled = false
                removeOverlay(OverlayIds.ROUTE)
            }
        }
    }

    fun onWaypointsDeleted(deletedIds: List<Long>) {
        // This does nothing when no waypoint overlay exists yet.
        waypointOverlay?.removeWaypoints(deletedIds)
    }

    /**
     * The waypoint is reloaded from the database and updated on the overlay. Nothing happens when
     * there is no waypoint overlay or the id no longer exists, and this call never creates the
     * overlay.
     */
    fun addWaypoint(ctx: Context, id: Long) {
        waypointOverlay?.also { wpo ->
            WaypointDatabase.getInstance(ctx).also { wpDB ->
                wpDB.getWaypoint(id)?.also { wp ->
                    wpo.updateWaypoint(wp)
                }
            }
        }
    }

    /**
     * Tracks and/or waypoints have been removed/deleted.
     */
    override fun onItemsDeleted(type: TrackChangeListener.ChangeType, ids: LongArray) {
        when (type) {
            TrackChangeListener.ChangeType.WAYPOINT -> if (ids.isNotEmpty()) onWaypointsDeleted(ids.toList())
            TrackChangeListener.ChangeType.TRACK -> trackOverlay?.removePoints(ids)
            else -> {}
        }
    }

    /**
     * The first location update creates the location marker. An enabled marker always gets the
     * network info, even when location is null, and gets the position when location is present.
     * The goto, live-track, route and marker overlays get the position only when location is
     * non-null and they already exist and are enabled, because none of them is created here.
     */
    fun onLocationUpdate(location: Location?, networkInfo: NetworkInfo2?, isGeodetic: Boolean) {
        if (locationOverlay == null) getOverlay(OverlayIds.LOCATION)
        locationOverlay?.takeIf { it.isEnabled }?.apply {
            locationOverlay?.also { lo ->
                location?.also { lo.setLocation(it) }
                lo.setNetworkInfo(networkInfo)
            }
        }
        location?.also { loc ->
            gotoOverlay?.takeIf { it.isEnabled }?.apply { updateLocation(loc) }
            liveTrackOverlay?.takeIf { it.isEnabled }?.apply { onLocationUpdate(loc, networkInfo, isGeodetic) }
            routeOverlay?.takeIf { it.isEnabled }?.apply { setCurrentLocation(loc) }
            markerOverlay?.takeIf { it.isEnabled }?.apply { updateLocation(loc) }
        }
    }

    /**
     * The navigation state is passed to the search-route overlay only when that overlay exists.
     */
    fun onNavigationUpdate(navigationUpdateInfo: NavigationState) {
        searchOverlay?.apply {
            setNavUpdate(navigationUpdateInfo)
            navigationUpdateInfo.isRecalculating()
        }
    }

    /**
     * Each handled key updates an overlay that already exists. An overlay that has not been built
     * yet is skipped and reads the current preference when getOrCreateOverlay creates it. A null
     * preferences object or key is ignored, as is any key with no branch here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return
        when (key) {
            "wp.textsize" -> waypointOverlay?.setTextSize(readTextSizePref("wp.textsize"))
            "wp.alt" -> waypointOverlay?.getLabelConfig()?.alt = sharedPreferences.getBoolean(key, true)
            "wp.bear" -> waypointOverlay?.getLabelConfig()?.bearing = sharedPreferences.getBoolean(key, false)
            "wp.coords" -> waypointOverlay?.getLabelConfig()?.coords = sharedPreferences.getBoolean(key, true)
            "wp.dist" -> waypointOverlay?.getLabelConfig()?.distance = sharedPreferences.getBoolean(key, false)
            "wp.show_name" -> waypointOverlay?.setShowLabels(sharedPreferences.getBoolean(key, true))
            "pref_route_style_color" -> routeOverlay?.setColor(0, sharedPreferences.getInt(key, ContextCompat.getColor(appContext, ColorIds.route)))
            "pref_route_style_line_width_int" -> routeOverlay?.setLineWidth(DefaultPrefs.getRouteLineWidth(appContext, sharedPreferences))
            "pref_route_style_show_end_icon" -> routeOverlay?.setShowEndIcon(sharedPreferences.getBoolean(key, true))
            "pref_route_style_show_start_icon" -> routeOverlay?.setShowStartIcon(sharedPreferences.getBoolean(key, true))
            "pref_live_track_style_type_bc" -> refreshLiveTrackStyle()
            "pref_live_track_style_color" -> liveTrackOverlay?.setColor(
                sharedPreferences.getInt(
                    key, ContextCompat.getColor(
                        appContext,
                        ColorIds.trackTint0
                    )
                )
            )
            "pref_live_track_style_line_width_int" -> liveTrackOverlay?.setLineWidth(DefaultPrefs.getLiveTrackLineWidth(appContext, sharedPreferences))
            "pref_live_track_style_show_start_icon" -> {
                liveTrackOverlay?.setShowStartIcon(sharedPreferences.getBoolean(key, true))
            }
            "pref_track_style_line_width_int" -> trackOverlay?.setLineWidth(DefaultPrefs.getTrackLineWidth(appContext, sharedPreferences))
            "pref_track_style_color" -> trackOverlay?.also { to ->
                to.trackIds()?.also { ids ->
                    if (ids.isNotEmpty()) {
                        // Only the first track id takes the preference color. This matches
                        // getTrackColor, which gives index 0 the "pref_track_style_color" value.
                        to.setTrackColor(ids.first(), sharedPreferences.getInt(key, ContextCompat.getColor(appContext, ColorIds.trackTint0)))
                    }
                }
            }
            "pref_track_style_show_end_icon" -> trackOverlay?.setShowEndIcon(sharedPreferences.getBoolean(key, true))
            "pref_track_style_show_start_icon" -> trackOverlay?.setShowStartIcon(sharedPreferences.getBoolean(key, true))
            "pref_loc_overlay_style_color" -> locationOverlay?.setColor(
                sharedPreferences.getInt(key, ContextCompat.getColor(
                    appContext,
                    ColorIds.locationOverlay
                ))
            )
            "pref_loc_overlay_style_line_width_int" -> locationOverlay?.setLineWidth(DefaultPrefs.getLocOverlayLineWidth(appContext, sharedPreferences))
            "wp.size_100" -> waypointOverlay?.setLabelScale(DefaultPrefs.getWaypointScale(sharedPreferences))
            "list_gridoverlay_type" -> {
                val coordSys =
                    DefaultPrefs.getCoordinateSystem(sharedPreferences.getString(key, "latlon"))
                gridOverlay?.setCoordinateSystem(coordSys)
            }
            "list_gridoverlay_labelsize" -> gridOverlay?.setLabelSize(DefaultPrefs.getGridLabelSize(appContext, sharedPreferences))
            "pref_gridoverlay_line_color" -> gridOverlay?.setLineColor(DefaultPrefs.getGridLineColor(appContext, sharedPreferences))
            "pref_gridoverlay_line_width" -> gridOverlay?.setLineWidth(DefaultPrefs.getGridLineWidth(appContext, sharedPreferences))
            "cb_gridoverlay_enabled" -> {
                // Turning the grid on creates it if needed and enables it. Turning it off removes
                // it entirely, so the next enable rebuilds it from the current grid preferences.
                if (sharedPreferences.getBoolean(key, false)) getOverlay(OverlayIds.GRID)?.apply { isEnabled = true }
                else if (gridOverlay != null) {
                    removeOverlay(OverlayIds.GRID)
                }
            }
            "mrkr.textsize" -> markerOverlay?.setTextSize(readTextSizePref("mrkr.textsize"))
            else -> {
            }
        }
    }

    /** The ids of the overlays [getVisibleOverlays] lists (those without an id left out). */
    fun getVisibleOverlayIds(): List<Int> =
        getVisibleOverlays().map { resolveOverlayId(it.javaClass) }.filter { it != -1 }

    /** Moves the overlay [id], when it is a shown scale bar, [offset] px above the bottom edge. */
    fun setOverlayOffset(id: Int, offset: Float) {
        // The offset is applied only when the id is already ready, so getOverlay does not create
        // anything here. The map is invalidated only when the overlay is a ScaleBarOverlay and
        // setBottomOffset reports true.
        if (isOverlayReady(id) && (getOverlay(id) as? ScaleBarOverlay)?.setBottomOffset(offset) == true) mapView.invalidate()
    }

    /** Puts the stored waypoints [ids] on the waypoint overlay; with [zoom] their bounds, else null. */
    fun addWaypoints(ctx: Context, ids: LongArray, zoom: Boolean): BoundingBox? {
        // The waypoints are loaded from the database. The cast assumes the WAYPOINT branch, which
        // creates the overlay and registers the waypoint listener if needed.
        val waypoints = WaypointDatabase.getInstance(ctx).getWaypoints(*ids)
        (getOverlay(OverlayIds.WAYPOINT) as WaypointOverlay).addWaypoints(waypoints)
        mapView.refresh()
        // Bounds are returned only when zoom is requested and at least one waypoint was found. An
        // empty result or zoom=false gives null.
        return if (zoom && waypoints.isNotEmpty()) BoundingBox.fromPoints(waypoints) else null
    }

    /** The bounds of the stored waypoints [ids]; null when none of them exists. */
    fun getBoundingBox(ids: LongArray): BoundingBox? =
        WaypointDatabase.getInstance(appContext).getWaypoints(*ids).takeIf { it.isNotEmpty() }?.let { BoundingBox.fromPoints(it) }

    /**
     * This returns null until the POI overlay has been created through getOrCreateOverlay.
     */
    fun getPoiOverlay() = poiOverlay
}
