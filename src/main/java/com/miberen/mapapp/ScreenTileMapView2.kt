package com.miberen.mapapp

import android.location.Location
import sensors.GeoPoint3
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import app.waypoints.MapOverlay
import java.io.File
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.ScreenPoint

/**
 * The map: draws the tiles of its tiled map layer (and of its tiled overlay, at the overlay's
 * opacity) in Web Mercator around the current centre at the current zoom level, heading and scale,
 * then its overlays; pans on drag and arrow keys, zooms on pinch, double tap and +/- keys, and
 * rotates to the heading its callers set.
 *
 * Tiles come from the tile cache under the storage root given to [initialize]
 * (`tilecache/<layer>/<z>/<x>/<y>.<ext>`), else from the layer's tile server.
 */
class ScreenTileMapView2 @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    View(ctx, attrs), MapViewHolder {

    private val tileMath = TileMath()

    private var callback: TileMapViewCallback? = null
    private var tileProvider: DefaultMapTileProvider? = null

    private var centerLat = 0.0
    private var centerLon = 0.0

    override var zoomLevel = 2
        private set

    override var heading = 0f
        private set

    override var baseScale = 1f
        private set

    /** Levels zoomed in past the layer's last tile level; tiles are drawn enlarged 2^step times. */
    var overZoomStep = 0
        private set

    /** Scale of a pinch in progress. */
    private var gestureScale = 1f
    private var gestureFocus = PointF()

    override var tiledMapLayer: TiledMapLayer? = null
        set(value) {
            field = value
            value?.let { zoomLevel = clampZoom(zoomLevel, it) }
            invalidate()
        }

    override var tiledOverlay: TiledMapLayer? = null
        set(value) {
            field = value
            invalidate()
        }

    /** While offline no tile is fetched from a server, cached tiles are still drawn. */
    var isOffline = false
        @JvmName("changeOffline") set(value) {
            field = value
            tileProvider?.setOffline(value)
            if (!value) invalidate()
        }

    private val groundOverlays = ArrayList<MapOverlay>()
    private val overlays = ArrayList<MapOverlay>()
    private val topOverlays = ArrayList<MapOverlay>()
    private val whenReady = ArrayList<Runnable>()

    private var debugOptions = 0
    private var cornerRadius = 0f
    private val clipPath = Path()

    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val overlayTilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val tileRect = RectF()

    private val loadCallback = object : LoadCallback {
        override fun onTileLoaded(reqId: Int, tile: Tile) {
            if (reqId == 1) postInvalidate()
        }
    }

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (callback?.onScroll(distanceX, distanceY) == true) return true
            panBy(distanceX, distanceY, true)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (callback?.onDoubleTap(e) == true) return true
            if (!tapZoom) return false
            zoomIn(PointF(e.x, e.y))
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent) = callback?.onSingleTapConfirmed(e) ?: false
    })

    private val scaleGestures = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            gestureScale = (gestureScale * detector.scaleFactor).coerceIn(0.125f, 8f)
            gestureFocus.set(detector.focusX, detector.focusY)
            invalidate()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val levels = (ln(gestureScale.toDouble()) / ln(2.0)).roundToInt()
            gestureScale = 1f
            zoomBy(levels, gestureFocus)
        }
    })

    init {
        isFocusable = true
        isClickable = true
    }

    /**
     * Starts the map: tiles of [layer] under [cacheRoot], events to [callback], centred on
     * [lat]/[lon] at [zoom].
     */
    fun initialize(ctx: Context, cacheRoot: File, layer: TiledMapLayer?, callback: TileMapViewCallback, lat: Double, lon: Double, zoom: Int) {
        tileProvider?.clearAllTiles()
        tileProvider = DefaultMapTileProvider(DefaultMapTileProvider.Config(ctx, 32, cacheRoot, cacheRoot, loadCallback)).also {
            it.setOffline(isOffline)
        }
        this.callback = callback
        centerLat = lat
        centerLon = lon
        zoomLevel = zoom
        tiledMapLayer = layer
        // A view not yet in a window (a fragment's onCreateView) tells its callback once it is attached.
        if (isAttachedToWindow) callback.onViewAttached(this) else post { callback.onViewAttached(this) }
        runPending()
        invalidate()
    }

    // ---- position ----

    private val scale: Float
        get() = baseScale * 2f.pow(overZoomStep) * gestureScale

    private val tileSize: Int
        get() = tiledMapLayer?.tileSize ?: 256

    private fun clampZoom(zoom: Int, layer: TiledMapLayer? = tiledMapLayer): Int {
        if (layer == null) return zoom.coerceIn(0, MAX_ZOOM)
        return zoom.coerceIn(layer.minZoomLevel, max(layer.minZoomLevel, layer.maxZoomLevel))
    }

    override fun getCenter(): GeoPoint = GeoPoint(centerLat, centerLon)

    fun getMapCenter(): GeoPoint = getCenter()

    fun getCenterPoint(): GeoPoint = getCenter()

    override fun setMapCenter(center: GeoPoint) = centerOn(center.latitude, center.longitude)

    fun setMapCenter(center: GeoPoint3) = centerOn(center.latitude, center.longitude)

    fun setMapCenter(location: Location) = centerOn(location.latitude, location.longitude)

    fun centerOn(lat: Double, lon: Double) {
        centerLat = lat.coerceIn(-BoundingBox.MAX_LAT, BoundingBox.MAX_LAT)
        centerLon = normalizeLon(lon)
        invalidate()
    }

    fun moveTo(lat: Double, lon: Double) = centerOn(lat, lon)

    /**
     * Moves the map by [dx]/[dy] screen pixels (the content moves the other way); [intermediate]
     * while a drag goes on.
     */
    fun panBy(dx: Float, dy: Float, intermediate: Boolean) {
        val rad = Math.toRadians(heading.toDouble())
        // screen axes turned back by the map rotation into world pixel axes
        val wx = dx * cos(rad) - dy * sin(rad)
        val wy = dx * sin(rad) + dy * cos(rad)
        val ts = tileSize
        val px = tileMath.lonToPixelX(centerLon, zoomLevel, ts) + wx / scale
        val py = tileMath.latToMercatorY(centerLat, zoomLevel, ts) + wy / scale
        centerOn(tileMath.pixelYToLat(py, zoomLevel, ts), tileMath.pixelXToLon(px, zoomLevel, ts))
        if (!intermediate) callback?.onZoomLevelChanged(zoomLevel)
    }

    override fun setZoomLevel(zoom: Int) {
        val z = clampZoom(zoom)
        overZoomStep = 0
        if (z != zoomLevel) {
            zoomLevel = z
            callback?.onZoomLevelChanged(z)
        }
        invalidate()
    }

    fun zoomTo(zoom: Int) = setZoomLevel(zoom)

    fun zoomToLevel(zoom: Int) = setZoomLevel(zoom)

    fun canZoomIn(): Boolean = zoomLevel < clampZoom(MAX_ZOOM) || (features and FEATURE_OVERZOOM != 0 && overZoomStep < MAX_OVERZOOM)

    fun canZoomOut(): Boolean = overZoomStep > 0 || zoomLevel > clampZoom(0)

    /** Zooms in one level, keeping the point under [anchor] (the centre if null) in place. */
    private var tapZoom = true
    private var features = FEATURE_OVERZOOM

    /** Whether zoom changes are to be animated (the map screen's "cb_zoom_animation"). */
    var showZoomAnimation = false

    /** Whether the map can change its zoom level at all. */
    val isZoomEnabled: Boolean get() = canZoomIn() || canZoomOut()

    /** A double tap zooms in only while enabled. */
    fun setTapZoomEnabled(enabled: Boolean) {
        tapZoom = enabled
    }

    /** Turns a feature flag on or off; [FEATURE_OVERZOOM] (16) lets zooming go past the layer's levels. */
    fun setFeature(feature: Int, enabled: Boolean) {
        features = if (enabled) features or feature else features and feature.inv()
    }

    fun zoomIn(anchor: PointF?) = zoomBy(1, anchor)

    fun zoomOut(anchor: PointF?) = zoomBy(-1, anchor)

    private fun zoomBy(levels: Int, anchor: PointF?) {
        if (levels == 0) {
            invalidate()
            return
        }
        val fixed = anchor?.let { findGeoPoint(it.x, it.y, null) }
        val oldOver = overZoomStep
        var z = zoomLevel + levels
        val maxZ = clampZoom(MAX_ZOOM)
        var over = overZoomStep
        if (levels < 0 && over > 0) {
            over = max(0, over + levels)
            z = zoomLevel + min(0, oldOver + levels)
        } else if (z > maxZ) {
            if (features and FEATURE_OVERZOOM != 0) over = min(MAX_OVERZOOM, over + z - maxZ)
            z = maxZ
        }
        z = clampZoom(z)
        val zoomChanged = z != zoomLevel
        zoomLevel = z
        overZoomStep = over
        if (fixed != null && anchor != null) {
            // move so the anchored point is under the anchor again
            val now = ScreenPoint()
            toScreen(fixed.latitude, fixed.longitude, now, false)
            panBy(now.x - anchor.x, now.y - anchor.y, true)
        }
        if (zoomChanged) callback?.onZoomLevelChanged(z)
        if (over != oldOver) callback?.onOverzoomChanged(2f.pow(over))
        invalidate()
    }

    fun resetOverZoom() {
        if (overZoomStep != 0) {
            overZoomStep = 0
            callback?.onOverzoomChanged(1f)
            invalidate()
        }
    }

    override fun setBaseScale(scale: Float) {
        baseScale = scale
        invalidate()
    }

    /** Whether the map can be drawn at another base scale (raster tiles enlarged). */
    fun isScalable(): Boolean = tiledMapLayer != null

    fun setHeading(heading: Float, animate: Boolean) {
        val h = ((heading % 360f) + 360f) % 360f
        if (h != this.heading) {
            this.heading = h
            callback?.onHeadingChanged(h)
            invalidate()
        }
    }

    fun setMapRotation(heading: Float, animate: Boolean) = setHeading(heading, animate)

    override val zoomLevelAdjustedToEPSG3857: Int
        get() = zoomLevel + overZoomStep + (ln(baseScale * tileSize / 256.0) / ln(2.0)).roundToInt()

    /** The first zoom level at which the world is as large as the view (no tile repeats). */
    val uniqueTileZoomLevel: Int
        get() {
            val size = max(width, height).toDouble()
            var z = 0
            while (z < MAX_ZOOM && tileSize * 2.0.pow(z) * baseScale < size) z++
            return clampZoom(z)
        }

    fun hasDebugOption(option: Int): Boolean = debugOptions and (1 shl option) != 0

    // ---- conversion ----

    override fun toScreen(lat: Double, lon: Double, out: ScreenPoint, clip: Boolean): Boolean {
        val ts = tileSize
        val world = ts * 2.0.pow(zoomLevel)
        var dx = tileMath.lonToPixelX(lon, zoomLevel, ts) - tileMath.lonToPixelX(centerLon, zoomLevel, ts)
        // the shorter way round the date line
        if (dx > world / 2) dx -= world else if (dx < -world / 2) dx += world
        val dy = tileMath.latToMercatorY(lat, zoomLevel, ts) - tileMath.latToMercatorY(centerLat, zoomLevel, ts)
        val rad = Math.toRadians(-heading.toDouble())
        val sx = (dx * cos(rad) - dy * sin(rad)) * scale
        val sy = (dx * sin(rad) + dy * cos(rad)) * scale
        out.set((width / 2.0 + sx).toFloat(), (height / 2.0 + sy).toFloat())
        return !clip || (out.x >= 0 && out.y >= 0 && out.x <= width && out.y <= height)
    }

    override fun findGeoPoint(x: Float, y: Float, out: GeoPoint?): GeoPoint {
        val rad = Math.toRadians(heading.toDouble())
        val sx = (x - width / 2.0) / scale
        val sy = (y - height / 2.0) / scale
        val ts = tileSize
        val px = tileMath.lonToPixelX(centerLon, zoomLevel, ts) + sx * cos(rad) - sy * sin(rad)
        val py = tileMath.latToMercatorY(centerLat, zoomLevel, ts) + sx * sin(rad) + sy * cos(rad)
        val p = out ?: GeoPoint()
        p.setLatLon(tileMath.pixelYToLat(py, zoomLevel, ts), normalizeLon(tileMath.pixelXToLon(px, zoomLevel, ts)))
        return p
    }

    /** The lat/lon under screen point x/y, in [out]. */
    fun screenToLatLon(x: Float, y: Float, out: GeoPoint): GeoPoint = findGeoPoint(x, y, out)

    override fun fillBounds(out: BoundingBox) {
        val corners = arrayOf(0f to 0f, width.toFloat() to 0f, 0f to height.toFloat(), width.toFloat() to height.toFloat())
        val p = GeoPoint()
        out.set(-90.0, -180.0, 90.0, 180.0)
        for ((x, y) in corners) {
            findGeoPoint(x, y, p)
            out.set(max(out.north, p.latitude), max(out.east, p.longitude), min(out.south, p.latitude), min(out.west, p.longitude))
        }
    }

    fun getBoundingBox(): BoundingBox = BoundingBox().also { fillBounds(it) }

    /** The largest zoom level at which [bbox] fits into the view, within the layer's levels. */
    fun getZoomLevelForBBox(bbox: BoundingBox): Int {
        val w = max(1, width)
        val h = max(1, height)
        val ts = tileSize
        var z = clampZoom(MAX_ZOOM)
        val minZ = clampZoom(0)
        while (z > minZ) {
            val bw = (tileMath.lonToPixelX(bbox.east, z, ts) - tileMath.lonToPixelX(bbox.west, z, ts)) * baseScale
            val bh = (tileMath.latToMercatorY(bbox.south, z, ts) - tileMath.latToMercatorY(bbox.north, z, ts)) * baseScale
            if (bw <= w && bh <= h) break
            z--
        }
        return z
    }

    fun getZoomLevelToFit(bbox: BoundingBox) = getZoomLevelForBBox(bbox)

    fun computeZoomToFit(bbox: BoundingBox) = getZoomLevelForBBox(bbox)

    fun zoomLevelFor(bbox: BoundingBox) = getZoomLevelForBBox(bbox)

    override fun getZoomForBox(bbox: BoundingBox) = getZoomLevelForBBox(bbox)

    /** The largest zoom level at which [widthM] x [heightM] metres at the centre fit into the view. */
    fun getZoomLevelForSize(widthM: Float, heightM: Float): Int {
        var z = clampZoom(MAX_ZOOM)
        val minZ = clampZoom(0)
        while (z > minZ) {
            val res = tileMath.groundResolution(centerLat, z, tileSize, baseScale)
            if (widthM / res <= width && heightM / res <= height) break
            z--
        }
        return z
    }

    override fun clipSegment(lat1: Double, lon1: Double, lat2: Double, lon2: Double, start: ScreenPoint, end: ScreenPoint, extendByMargin: Boolean): Boolean {
        toScreen(lat1, lon1, start, false)
        toScreen(lat2, lon2, end, false)
        val m = if (extendByMargin) CLIP_MARGIN else 0f
        // Liang-Barsky against the (widened) view rectangle
        val dx = end.x - start.x
        val dy = end.y - start.y
        var t0 = 0f
        var t1 = 1f
        val p = floatArrayOf(-dx, dx, -dy, dy)
        val q = floatArrayOf(start.x + m, width + m - start.x, start.y + m, height + m - start.y)
        for (i in 0 until 4) {
            if (p[i] == 0f) {
                if (q[i] < 0) return false
            } else {
                val t = q[i] / p[i]
                if (p[i] < 0) {
                    if (t > t1) return false
                    if (t > t0) t0 = t
                } else {
                    if (t < t0) return false
                    if (t < t1) t1 = t
                }
            }
        }
        val x0 = start.x
        val y0 = start.y
        start.set(x0 + t0 * dx, y0 + t0 * dy)
        end.set(x0 + t1 * dx, y0 + t1 * dy)
        return true
    }

    // ---- overlays ----

    override fun addOverlay(overlay: MapOverlay, type: MapViewHolder.LayerType) {
        removeOverlay(overlay)
        val list = when (type) {
            MapViewHolder.LayerType.GROUND -> groundOverlays
            MapViewHolder.LayerType.TOPMOST -> topOverlays
            else -> overlays
        }
        list.add(overlay)
        list.sortBy { it.zOrder }
        invalidate()
    }

    override fun removeOverlay(overlay: MapOverlay): Boolean {
        val removed = groundOverlays.remove(overlay) or overlays.remove(overlay) or topOverlays.remove(overlay)
        invalidate()
        return removed
    }

    override fun clear() {
        groundOverlays.clear()
        overlays.clear()
        topOverlays.clear()
        invalidate()
    }

    /** The overlays drawn with the map; the topmost ones are [getViewOverlays]. */
    override fun getMapOverlays(): List<MapOverlay> = groundOverlays + overlays

    private fun allOverlays(): List<MapOverlay> = groundOverlays + overlays + topOverlays

    override fun getViewOverlays(): List<MapOverlay> = ArrayList(topOverlays)

    override fun showsAllLayers(): Boolean = tiledOverlay == null || tiledOverlay?.isEnabled != false

    override fun setRoundedCornersRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    override fun runWhenReady(r: Runnable) {
        if (width > 0 && tiledMapLayer != null) r.run() else whenReady.add(r)
    }

    /** Plays the animations of [group] once the map is ready. */
    fun runWhenReady(group: MapLayerGroup) = runWhenReady(Runnable { group.play(this) })

    private fun runPending() {
        if (width == 0 || tiledMapLayer == null) return
        val pending = ArrayList(whenReady)
        whenReady.clear()
        pending.forEach { it.run() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        runPending()
    }

    // ---- tiles ----

    fun setOffline(offline: Boolean) {
        isOffline = offline
    }

    /** Draws again. */
    fun redraw() = invalidate()

    override fun refresh() = postInvalidate()

    /** Forgets the tiles held in memory and draws again (from disk or server). */
    fun invalidateMap() {
        tileProvider?.clearMemory()
        invalidate()
    }

    /** Drops the pending loads and the tiles in memory, then loads the visible ones again. */
    fun reload() {
        tileProvider?.setSuspended(true)
        invalidateMap()
    }

    fun reloadTiledMapLayer() = reload()

    /** Loads the tiles again; [bbox] is the area that changed (null: all). */
    fun refreshTiles(bbox: BoundingBox?) = reload()

    /** Stops the pending tile loads and forgets the tiles in memory. */
    fun reset() {
        tileProvider?.setSuspended(true)
        tileProvider?.clearMemory()
    }

    /** Frees the tile threads and memory and the overlays; the view draws no tiles afterwards. */
    fun release() {
        tileProvider?.clearAllTiles()
        tileProvider?.releaseResources()
        tileProvider = null
        allOverlays().forEach { it.release() }
    }

    // ---- drawing ----

    override fun onDraw(canvas: Canvas) {
        drawMap(canvas, width, height, MapOverlay.DrawTarget.Screen)
    }

    /** Draws the map at its current centre into [bm] (sized as the bitmap). */
    fun drawToBitmapAtCenter(bm: Bitmap) {
        drawMap(Canvas(bm), bm.width, bm.height, MapOverlay.DrawTarget.Bitmap)
    }

    override fun renderOverlays(bitmap: Bitmap, tx: Long, ty: Long, scale: Float, types: Array<Class<*>>?) {
        val canvas = Canvas(bitmap)
        val ts = tileSize
        // shift so the tile's top left corner is at the bitmap's origin
        val p = ScreenPoint()
        toScreen(tileMath.tileYToLat(ty, zoomLevel, ts), tileMath.tileXToLon(tx, zoomLevel, ts), p, false)
        canvas.translate(-p.x, -p.y)
        for (o in allOverlays()) {
            if (o.isEnabled && (types == null || types.any { it.isInstance(o) })) {
                o.draw(canvas, this, MapOverlay.DrawTarget.Bitmap, null)
            }
        }
    }

    private fun drawMap(canvas: Canvas, w: Int, h: Int, target: MapOverlay.DrawTarget) {
        val save = canvas.save()
        if (cornerRadius > 0f) {
            clipPath.reset()
            clipPath.addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
            canvas.clipPath(clipPath)
        }
        canvas.drawColor(BACKGROUND)
        tiledMapLayer?.let { drawTiles(canvas, it, w, h, tilePaint) }
        tiledOverlay?.let {
            overlayTilePaint.alpha = (it.opacity.coerceIn(0f, 100f) * 255 / 100).roundToInt()
            drawTiles(canvas, it, w, h, overlayTilePaint)
        }
        for (o in allOverlays()) {
            if (o.isEnabled) o.draw(canvas, this, target, null)
        }
        canvas.restoreToCount(save)
    }

    private fun drawTiles(canvas: Canvas, layer: TiledMapLayer, w: Int, h: Int, paint: Paint) {
        val provider = tileProvider ?: return
        val ts = layer.tileSize
        val z = clampZoom(zoomLevel, layer)
        val s = scale * 2f.pow(zoomLevel - z)
        val cx = tileMath.lonToPixelX(centerLon, z, ts)
        val cy = tileMath.latToMercatorY(centerLat, z, ts)
        val r = hypot(w.toDouble(), h.toDouble()) / 2 / s
        val last = (1L shl z) - 1
        val x0 = floor((cx - r) / ts).toLong()
        val x1 = floor((cx + r) / ts).toLong()
        val y0 = max(0L, floor((cy - r) / ts).toLong())
        val y1 = min(last, floor((cy + r) / ts).toLong())
        val save = canvas.save()
        canvas.rotate(-heading, w / 2f, h / 2f)
        for (ty in y0..y1) {
            for (tx in x0..x1) {
                val tile = CachedTile(layer, tx, ty, z)
                val bmp = provider.getTile(context, tile)?.bitmap ?: continue
                if (bmp.isRecycled) continue
                val left = (w / 2.0 + (tx * ts - cx) * s).toFloat()
                val top = (h / 2.0 + (ty * ts - cy) * s).toFloat()
                tileRect.set(left, top, left + ts * s, top + ts * s)
                canvas.drawBitmap(bmp, null, tileRect, paint)
            }
        }
        canvas.restoreToCount(save)
    }

    // ---- input ----

    override fun onTouchEvent(event: MotionEvent): Boolean {
        callback?.onMotionEvent(event)
        scaleGestures.onTouchEvent(event)
        if (!scaleGestures.isInProgress) gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) panBy(0f, 0f, false)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val step = width / 8f
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> panBy(-step, 0f, false)
            KeyEvent.KEYCODE_DPAD_RIGHT -> panBy(step, 0f, false)
            KeyEvent.KEYCODE_DPAD_UP -> panBy(0f, -step, false)
            KeyEvent.KEYCODE_DPAD_DOWN -> panBy(0f, step, false)
            KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_ZOOM_IN -> zoomIn(null)
            KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_ZOOM_OUT -> zoomOut(null)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun normalizeLon(lon: Double): Double {
        var l = (lon + 180.0) % 360.0
        if (l < 0) l += 360.0
        return l - 180.0
    }

    companion object {
        const val MAX_ZOOM = 22
        const val MAX_OVERZOOM = 3
        const val FEATURE_OVERZOOM = 16
        private const val CLIP_MARGIN = 32f
        private val BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8)
    }
}
