/*
 * Draws a list of waypoints on the map as icons with short name labels, and draws one focused
 * waypoint on top with either a text bubble or a chosen icon. setWaypoints and addWaypoints build
 * one Marker per waypoint. Each onDraw projects the markers to screen points, stores those points
 * in the markers and drops any label that would overlap a label already drawn. onTouch and
 * findWaypointAt hit-test against the points stored by the last onDraw, so touches only match
 * markers after a frame has been drawn. The waypoint ids, the hidden ids and the focus are saved
 * to a Bundle and restored by a coroutine that reads the waypoint store off the main thread.
 */
package y

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.routes.WaypointDatabase
import app.waypoints.MapOverlay
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapIconProvider.MapIcon
import com.miberen.mapapp.MapViewHolder
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TextPainter
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.LabelBubble
import com.miberen.mapapp.ui.LabelDrawing
import com.miberen.mapapp.ui.VAlign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.DistanceCalculator
import app.geo.EventLogger
import app.geo.LocationUtil
import app.geo.MeasureValue
import app.geo.UnitConverter
import sensors.BoundingBox
import sensors.ScreenPoint
import sensors.Waypoint
import sensors.WaypointItem
import theme.Colors
import theme.CommonStrings
import theme.Dimens
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashSet

/**
 * Visually represents [Waypoint]s on the map.
 *
 * Based on [MapIcon]s and [TextPainter].
 *
 */
class WaypointOverlay(context: Context, labelWidth: Float) : MapOverlay() {

    /**
     * Bubble draws the focused waypoint's normal icon plus a LabelBubble holding buildLabelText.
     * Focused draws it with chooseIcon set to true and no text.
     */
    enum class LabelStyle {
        Bubble, Focused
    }

    /**
     * Chooses which extra lines buildLabelText appends after the name and snippet. setLabelConfig
     * uses the value equality below to skip work when nothing changed.
     */
    class LabelConfig {
        var alt = true
        var coords = false
        var bearing = false
        var distance = false

        /**
         * Equal only when all four flags match, so two separate instances with the same flags
         * count as the same config.
         */
        override fun equals(other: Any?) = other != null && other is LabelConfig && alt == other.alt && coords == other.coords && bearing == other.bearing && distance == other.distance

        /**
         * Hashes the same four flags that equals compares. The order of the fields differs from
         * equals, which does not affect consistency.
         */
        override fun hashCode(): Int {
            var result = coords.hashCode()
            result = 31 * result + alt.hashCode()
            result = 31 * result + bearing.hashCode()
            result = 31 * result + distance.hashCode()
            return result
        }

        override fun toString(): String = "alt: $alt, coords: $coords, bearing: $bearing, distance: $distance"
    }

    /**
     * Set on every onDraw and stays null until the first frame. restoreAsync uses it to request a
     * redraw.
     */
    private var mapView: MapViewHolder? = null
    /**
     * Written on the main thread and read inside the IO block of restoreAsync. onRestoreState,
     * restoreAsync and onDestroy change it in that order.
     */
    private var restoreCancelled = false
    // the running restore job of this instance
    private var scopeJob: Job? = null

    private var focused: Waypoint? = null
    /**
     * The marker whose waypoint id matches focused. It is looked up again only in setFocused and
     * setLabelConfig. If it is null, no focused marker is drawn.
     */
    private var focusedMarker: Marker? = null
    /**
     * True only after an ACTION_DOWN that hit a marker. It makes the following MOVE and UP events
     * count as consumed.
     */
    private var pressed: Boolean = false

    private var disabled = false

    private var showLabels = true
    /**
     * Passed as the scale to iconProvider.draw for every icon. It does not change the label text
     * size.
     */
    private var labelScale = 1f
    /**
     * Subtracted from each width or size before it becomes the label text size. For example, a
     * width of 40 and a gap of 4 give a text size of 36.
     */
    private var labelGap = context.resources.getDimension(DimenIds.labelGap)
    private var labelConfig = LabelConfig()
    private var labelStyle = LabelStyle.Bubble
    /**
     * computeBubblePlacement writes into this same instance on every frame.
     */
    private var bubblePlacement = LabelPlacement()

    /**
     * When true, drawLabel measures each label and skips it if it overlaps a label already drawn
     * this frame.
     */
    private var measureEnabled = true

    /**
     * Ids whose markers are skipped in onDraw. It may hold ids that are not in the list, and it
     * may hold the same id more than once.
     */
    private var hiddenIds: MutableList<Long> = ArrayList()

    private val appContext = context.applicationContext
    private val iconProvider = MapIconProvider(context)
    private val unitFormatter = MeasureValue()
    private val labelPadding = context.resources.getDimension(Dimens.bubblePadding)

    /**
     * Outline paint handed to the bubble.
     */
    private val strokePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, Colors.bubbleStroke)
        strokeWidth = context.resources.getDimension(Dimens.bubbleStrokeWidth)
    }

    private val label = TextPainter(context).apply {
        setTextColor(Color.parseColor("#ff333333"))
        setStrokeColor(Color.parseColor("#cceeeeee"))
        setTextSize(labelWidth - labelGap)
        setLabelScript(42)
    }

    /**
     * Created on first use, which happens through setFocused, setLabelConfig, setLabelWidth or a
     * Bubble-style draw.
     */
    private val bubble: LabelBubble by lazy {
        LabelBubble(appContext, null, labelWidth, ContextCompat.getColor(context, Colors.bubbleText), ContextCompat.getColor(context, Colors.bubbleFill), Layout.Alignment.ALIGN_CENTER,
            HAlign.CENTER, VAlign.BOTTOM).apply {
            setShape(LabelDrawing.Shape.RectWithArrow)
            setStrokePaint(strokePaint)
            setPadding(labelPadding)
            setRadius(labelPadding)
            setArrowSize(labelPadding / 2)
            setAntiAlias(true)
        }
    }
    private val textPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            textSize = context.resources.getDimension(Dimens.labelTextSize)
        }
    }

    private val geoCalculator: DistanceCalculator by lazy { DistanceCalculator() }
    private val coordFormatter: CoordinateFormatter by lazy { CoordFormatFactory.createFromDefaultPrefs(appContext) }

    /**
     * waypoints and markers are kept in step: every add, set, remove and clear changes both of
     * them.
     */
    private val waypoints = ArrayList<Waypoint>()
    private val markers = ArrayList<Marker>()
    /**
     * Markers drawn in the current frame. It is cleared at the start of each onDraw, and
     * overlapsDrawn reads it.
     */
    private val drawnMarkers = HashSet<Marker>()
    /**
     * Scratch point that drawMarker overwrites for each marker. The result is copied into
     * marker.point so it lasts after the next marker is drawn.
     */
    private val tmpPoint = ScreenPoint()
    private val viewport = BoundingBox()
    private val arrowSize = context.resources.getDimensionPixelSize(Dimens.arrowSize)

    /**
     * Scratch rectangle reused by every hitTest call.
     */
    private val hitRect = RectF()
    private val minHitWidth = context.resources.getDimension(Dimens.minHitWidth)

    init {
        zIndex = 300
    }

    /**
     * Linear search by id that returns the first match, or null when no marker has that id. A
     * waypoint object that is equal but not in the list is still found if its id matches.
     */
    private fun findMarker(wp: Waypoint): Marker? {
        synchronized(markers) {
            for (marker in markers) {
                if (marker.waypoint.id == wp.id) {
                    return marker
                }
            }
        }
        return null
    }

    /**
     * Copies the point, because the incoming point is the shared tmpPoint.
     */
    private fun placeMarker(marker: Marker, p: ScreenPoint) {
        marker.point.set(p)
    }

    /**
     * With strict set, a marker whose geo point lies outside the viewport is not projected, is
     * marked not visible and keeps its old point. Without strict, as for the focused marker, it is
     * always projected and drawn. The marker joins drawnMarkers only after drawLabel, so its own
     * rectangle is never compared with itself.
     */
    private fun drawMarker(canvas: Canvas, mapView: MapViewHolder, marker: Marker, viewport: BoundingBox, drawLabel: Boolean, strict: Boolean, chooseIcon: Boolean) {
        val geoPoint = marker.waypoint.geoPoint()
        val screenPoint = tmpPoint
        marker.visible = if (strict && !viewport.contains(geoPoint)) {
            false
        } else {
            mapView.toPixels(geoPoint, screenPoint)
            placeMarker(marker, screenPoint)
            drawIcon(canvas, marker.waypoint, screenPoint, chooseIcon)
            if (drawLabel) {
                drawLabel(canvas, marker, screenPoint, chooseIcon)
            }
            drawnMarkers.add(marker)
            true
        }
    }

    private fun drawIcon(canvas: Canvas, wp: Waypoint, p: ScreenPoint, chooseIcon: Boolean) {
        iconProvider.draw(canvas, wp.iconKey(), p.x, p.y, labelScale, chooseIcon)
    }

    /**
     * marker.labelOffsetY is the distance from the anchor to the icon's lower edge. For example,
     * with 20 and a text size of 30, the label baseline sits 20 + 33 px below the point.
     */
    private fun drawLabel(canvas: Canvas, marker: Marker, p: ScreenPoint, chooseIcon: Boolean) {
        // The hit rectangle starts with the text bounds, is moved so its top-left corner sits at
        // (x, y), then is shifted left by half its width and up by its height. This centres it on
        // x with its bottom at y. For example, bounds of 60x20 at (100, 200) become left 70, top
        // 180, right 130, bottom 200.
        var x = p.x
        var y = p.y + marker.labelOffsetY + label.textSize * 1.1f
        val lines = marker.label

        if (lines != null) {
            if (measureEnabled) {
                label.getTextBounds(lines, marker.hitRect)
                marker.hitRect.offsetTo(x.toInt(), y.toInt())
                marker.hitRect.offset(-marker.hitRect.width() / 2, -marker.hitRect.height())
                // The label that is drawn first wins. Its marker keeps labelDrawn false, so later
                // labels are not checked against it, and the order of the list decides which
                // labels survive.
                if (overlapsDrawn(marker)) {
                    return
                }
            }

            // save and restore keep the translation from shifting the icons and labels drawn
            // afterwards.
            canvas.save()
            canvas.translate(x, y)
            label.drawLabel(canvas, lines, 0f, 0f)
            canvas.restore()
            // labelDrawn marks a marker whose label was drawn this frame. overlapsDrawn compares
            // only against these.
            marker.labelDrawn = true
        }
    }

    /**
     * The waypoint's icon key must resolve to an icon, and mapView must be a View. A point in the
     * lowest quarter of the view anchors the bubble at the icon's top edge, and any other point
     * anchors it at the lower edge plus the icon's offsetY. For example, a view height of 1000 and
     * p.y of 800 give TOP, and an icon of height 40 with anchorY 0.5 gives an offsetY of -20.
     */
    private fun computeBubblePlacement(mapView: MapViewHolder, wp: Waypoint, p: ScreenPoint, res: LabelPlacement): LabelPlacement {
        val mapIcon = iconProvider.getIcon(wp.iconKey())!!

        res.anchor = if (p.y > (mapView as View).height * 0.75) VAlign.TOP else VAlign.BOTTOM

        val offsetY = when (res.anchor) {
            VAlign.BOTTOM -> (1f - mapIcon.anchorY()) * mapIcon.height() + mapIcon.offsetY()
            VAlign.TOP -> -mapIcon.anchorY() * mapIcon.height()
            else -> 0f
        }

        res.offsetX = p.x
        res.offsetY = p.y + offsetY

        return res
    }

    /**
     * Builds newline-separated lines: the name, or "…" when the name is blank, then a non-blank
     * snippet, then altitude, distance, bearing and coordinates as labelConfig allows. Distance
     * and bearing are left out without any notice when no current location is available. Bearing
     * is measured from the current location to the waypoint.
     */
    private fun buildLabelText(wp: Waypoint): String {
        val label = wp.name()
        val labelBuilder = StringBuilder(if (label.isBlank()) "…" else label)

        wp.snippet()?.let { snippet ->
            if (!snippet.isBlank()) {
                labelBuilder.append("\n").append(snippet)
            }
        }

        if (labelConfig.alt && wp.hasAltitude()) {
            labelBuilder
                .append("\n")
                .append(appContext.getString(CommonStrings.altitude))
                .append(": ")
                .append(UnitConverter.formatMeters(wp.altitude(), unitFormatter).format(appContext))
        }

        if (labelConfig.distance || labelConfig.bearing) {
            LocationUtil.getCurrentLocation(appContext)?.let { curLoc ->
                if (labelConfig.distance) {
                    labelBuilder.append("\n").append(appContext.getString(StringIds2.distance)).append(": ")
                    val distance = geoCalculator.distanceTo(wp.position(), curLoc)
                    labelBuilder.append(UnitConverter.formatDistance(distance, unitFormatter).format(appContext))
                }
                if (labelConfig.bearing) {
                    labelBuilder.append("\n").append(appContext.getString(StringIds2.bearing)).append(": ")
                    val bearing = geoCalculator.bearingTo(curLoc, wp.position())
                    labelBuilder.append(
                        UnitConverter.formatBearing(bearing.toFloat(), unitFormatter).formatWithValue(appContext, MeasureValue.NameStyle.NORMAL),
                    )
                }
            }
        }

        if (labelConfig.coords) {
            labelBuilder.append("\n").append(coordFormatter.formatPlace(wp.position(), null))
        }

        return labelBuilder.toString()
    }

    private fun toLongArray(list: List<Waypoint>) = WaypointItem.toLongArray(list)

    /**
     * Only markers whose label was actually drawn this frame take part. Android's Rect.intersects
     * uses strict comparisons, so labels that only share an edge do not count as overlapping.
     */
    private fun overlapsDrawn(marker: Marker): Boolean {
        if (drawnMarkers.isEmpty()) {
            return false
        }

        for (otherMarker in drawnMarkers) {
            if (otherMarker.labelDrawn) {
                val tmpRect = marker.hitRect
                if (otherMarker.hitRect.intersects(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Builds an icon-sized rectangle placed so that the anchor fraction lands on the point, then
     * widens it evenly to at least minHitWidth. The height is never widened. For example, a 20x40
     * icon with anchor (0.5, 1.0) at (100, 200) gives (90, 160, 110, 200). With minHitWidth 48, dx
     * is 14 and the rectangle becomes (76, 160, 124, 200).
     */
    private fun hitTest(icon: MapIcon, point: ScreenPoint, touchX: Float, touchY: Float): Boolean {
        hitRect.set(point.x, point.y, point.x + icon.width(), point.y + icon.height())
        hitRect.offset(-icon.width() * icon.anchorX(), -icon.height() * icon.anchorY())

        if (hitRect.width() < minHitWidth) {
            val dx = (minHitWidth - hitRect.width()) / 2
            hitRect.inset(-dx, 0f)
        }

        return hitRect.contains(touchX, touchY)
    }

    /**
     * The waypoint ids are read on the IO dispatcher and applied on Main. Each !restoreCancelled check
     * lets an onDestroy that arrives between steps stop the hidden ids, the list and the focus
     * from being applied. Hidden ids are restored before setWaypoints, so restored hidden markers
     * are skipped from the first frame.
     */
    private fun restoreAsync(context: Context, state: Bundle, key: String, overlay: WaypointOverlay) {
        restoreCancelled = false
        // Runs on Main so that the results are applied on the UI thread. Only the store lookup
        // moves to IO.
        scopeJob = CoroutineScope(Dispatchers.Main).launch {
            val repo = WaypointDatabase.getInstance(context)
            // A weak reference, so the coroutine holds no strong reference to the overlay while it
            // waits.
            val weakRef = WeakReference(overlay)

            val wpList = withContext(Dispatchers.IO) {
                val restoredList = ArrayList<Waypoint>()
                state.getLongArray(key)?.let { ids ->
                    if (ids.isNotEmpty()) {
                        repo.getByIds(ids)?.let { wps ->
                            if (wps.isNotEmpty()) {
                                weakRef.get()?.let { wpo ->
                                    if (!restoreCancelled) {
                                        // Hidden ids are applied only when the saved waypoint ids
                                        // resolve to a non-empty list.
                                        state.getLongArray(wpo.buildKey(key, "hidden"))?.let { hiddenIds ->
                                            if (hiddenIds.isNotEmpty()) {
                                                wpo.hiddenIds = hiddenIds.toMutableList()
                                            }
                                        }
                                        restoredList.addAll(wps)
                                    }
                                }
                            }
                        }
                    }
                }

                restoredList
            }

            // Checked again after coming back from IO, because onDestroy may have run during the
            // lookup.
            if (wpList.isNotEmpty() && !restoreCancelled) {
                weakRef.get()?.let { wpo ->
                    if (!restoreCancelled) {
                        wpo.setWaypoints(wpList)
                        val focusedSelectionKey = wpo.buildKey(key, "focused")
                        // The focus comes from the parcelled waypoint. setFocused then matches it
                        // to a marker by id, so a stale copy still focuses the restored marker.
                        val focusedWaypoint = state.getParcelable<Waypoint>(focusedSelectionKey)
                        if (focusedWaypoint != null) {
                            wpo.setFocused(focusedWaypoint)
                        }
                        // If no frame has been drawn yet, mapView is null and no redraw is
                        // requested.
                        wpo.mapView?.postInvalidate()
                    }
                }
            }
        }
    }

    /**
     * Does nothing when there is no focus.
     */
    fun clearFocus() {
        focused?.let {
            setFocused(null)
        }
    }

    fun getLabelConfig() = labelConfig

    fun getFocused(): Waypoint? = focused

    fun getWaypointCount() = waypoints.size

    /**
     * A read-only view of the live list, so it shows later changes to the list.
     */
    fun getWaypoints(): List<Waypoint?> = Collections.unmodifiableList(waypoints)

    /**
     * Returns the first visible marker in list order whose widened icon rectangle contains the
     * touch, based on the positions from the last onDraw.
     */
    fun findWaypointAt(touchX: Float, touchY: Float): Waypoint? {
        for (m in markers) {
            if (m.visible && hitTest(m.icon, m.point, touchX, touchY)) {
                return m.waypoint
            }
        }
        return null
    }

    fun isVisible(wp: Waypoint?): Boolean {
        // Checks list membership and the hidden set only. It does not check whether the waypoint
        // is inside the viewport.
        return wp != null && waypoints.contains(wp) && !hiddenIds.contains(wp.id)
    }

    /**
     * ACTION_DOWN focuses the first marker that was hit and claims the gesture. MOVE is consumed
     * only while pressed. The first UP after a hit is consumed and resets pressed. Any other
     * action returns false.
     */
    fun onTouch(event: MotionEvent): Boolean {
        if (disabled) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (waypoints.isEmpty()) {
                    return false
                }

                var interceptEvent = false
                // Reset on every DOWN, so a miss cancels any earlier press.
                pressed = false

                synchronized(markers) {
                    for (m in markers) {
                        if (m.visible && hitTest(m.icon, m.point, event.x, event.y)) {
                            interceptEvent = true
                            pressed = true
                            setFocused(m.waypoint)
                            break
                        }
                    }
                }

                return interceptEvent
            }

            MotionEvent.ACTION_MOVE -> return pressed

            MotionEvent.ACTION_UP -> if (pressed) {
                pressed = false
                return true
            }

            else -> {}
        }

        return false
    }

    /**
     * Leaves the focus and the hidden ids unchanged. Because the list is empty, onDraw returns
     * before drawing anything.
     */
    @Synchronized
    fun clear() {
        waypoints.clear()
        markers.clear()
    }

    fun removeById(id: Long) {
        removeWaypoints(listOf(id))
    }

    /**
     * An id of -1 never matches, so waypoints with that id cannot be removed this way. The focus
     * is not cleared even if the focused waypoint is removed.
     */
    fun removeWaypoints(ids: List<Long>) {
        if (waypoints.isEmpty() || ids.isEmpty()) {
            return
        }

        synchronized(this) {
            val wToRemove = ArrayList<Waypoint>()
            for (w in waypoints) {
                val id = w.id
                if (id != -1L && ids.contains(id)) {
                    wToRemove.add(w)
                }
            }
            if (wToRemove.isNotEmpty()) {
                waypoints.removeAll(wToRemove)
            }

            val mToRemove = ArrayList<Marker>()
            for (m in markers) {
                val id = m.waypoint.id
                if (id != -1L && ids.contains(id)) {
                    mToRemove.add(m)
                }
            }
            if (mToRemove.isNotEmpty()) {
                markers.removeAll(mToRemove)
            }
        }
    }

    fun setShowLabels(flag: Boolean) {
        showLabels = flag
    }

    fun setLabelConfig(config: LabelConfig) {
        // Passing back the same instance returned by getLabelConfig, after changing its fields,
        // compares equal to itself, so nothing is rebuilt.
        if (labelConfig == config) {
            return
        }

        labelConfig = config

        // The bubble text is rebuilt for the current focus whatever the label style is.
        focused?.let { wp ->
            bubble.setText(buildLabelText(wp))
            focusedMarker = findMarker(wp)
        }
    }

    /**
     * restoreCancelled is set to true so a job already past its cancellation points still skips applying
     * results.
     */
    override fun onDestroy() {
        // Without a running restore job, restoreCancelled is left unchanged.
        if (scopeJob != null) {
            scopeJob?.cancel()
            restoreCancelled = true
            scopeJob = null
        }
    }

    fun setLabelStyle(style: LabelStyle) {
        labelStyle = style
    }

    /**
     * The bubble text is built only when the style is Bubble at this moment. Calling setLabelStyle
     * alone does not rebuild it.
     */
    fun setFocused(value: Waypoint?) {
        focusedMarker = value?.let {
            if (labelStyle == LabelStyle.Bubble) {
                bubble.setText(buildLabelText(it))
            }
            findMarker(it)
        }
        focused = value
    }

    fun setLabelScale(newScale: Float) {
        labelScale = newScale
    }

    fun setTextSize(size: Float) {
        // Uses the same gap rule as the constructor: the text size is the given size minus
        // labelGap.
        label.setTextSize(size - labelGap)
    }

    fun setLabelWidth(width: Float) {
        label.setTextSize(width - labelGap)
        // Also caps the width of the focused bubble.
        bubble.setMaxWidth(width)
    }

    fun setDisabled(flag: Boolean) {
        disabled = flag
    }

    /**
     * visible true makes the waypoint visible and false hides it.
     */
    fun setVisible(wp: Waypoint?, visible: Boolean) {
        // Hiding adds the id again on each call, while showing removes only one copy. So hiding
        // twice and then showing once leaves the waypoint hidden.
        if (wp == null) {
            return
        }
        synchronized(hiddenIds) {
            if (!visible) {
                hiddenIds.add(wp.id)
            } else {
                hiddenIds.remove(wp.id)
            }
        }
    }

    /** Shows the stored waypoints with these [ids] (read from the waypoint store). */
    fun setIds(ids: LongArray) {
        // The store is read on the calling thread. A null result clears the overlay.
        setWaypoints(WaypointDatabase.getInstance(appContext).getByIds(ids) ?: emptyList())
    }

    /**
     * Every waypoint's icon key must resolve to an icon. The focus and the hidden ids are kept,
     * but focusedMarker still refers to the old marker until setFocused runs, which is why
     * restoreAsync calls setFocused afterwards.
     */
    @Synchronized
    fun setWaypoints(list: List<Waypoint>) {
        waypoints.clear()
        waypoints.addAll(list)

        markers.clear()
        for (wp in list) {
            markers.add(Marker(wp, iconProvider.getIcon(wp.iconKey())!!))
        }
    }

    /**
     * Replaces the entry with the same id and refreshes its marker's label and icon. The marker is
     * refreshed only when the new icon key resolves. If the updated waypoint is the focused one,
     * the focus is cleared.
     */
    fun updateWaypoint(wp: Waypoint) {
        if (waypoints.isEmpty()) {
            return
        }

        synchronized(this) {
            var index = -1
            for (wpi in waypoints) {
                if (wpi.id == wp.id) {
                    index = waypoints.indexOf(wpi)
                    break
                }
            }
            if (index != -1) {
                waypoints[index] = wp

                val marker = findMarker(wp)
                if (marker != null) {
                    val mapIcon = iconProvider.getIcon(wp.iconKey())
                    if (mapIcon != null) {
                        marker.update(wp, mapIcon)
                    }
                }
            }
        }

        val fWp = focused
        if (fWp != null && fWp.id == wp.id) {
            clearFocus()
        }
    }

    /**
     * Draws the non-focused markers first and the focused one last, so the focused marker and its
     * bubble appear on top. The focused marker's label is never checked for overlap.
     */
    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: MapOverlay.DrawTarget, projection: Matrix?) {
        this.mapView = mapView

        if (waypoints.isEmpty()) {
            return
        }

        mapView.fillViewport(viewport)
        // The viewport is clamped to the world before the strict containment checks.
        viewport.clampToWorld()

        drawnMarkers.clear()

        val focused = focused

        synchronized(markers) {
            for (marker in markers) {
                // Reset before the skips below, so hidden and focused markers never count in
                // overlap checks.
                marker.labelDrawn = false

                val id = marker.waypoint.id

                val isHidden = hiddenIds.contains(id)
                if (isHidden) {
                    continue
                }

                if (focused != null && id == focused.id) {
                    continue
                }

                drawMarker(canvas, mapView, marker, viewport, drawLabel = showLabels, strict = true, chooseIcon = false)
            }
        }

        if (focused != null) {
            val isHidden = hiddenIds.contains(focused.id)
            if (!isHidden) {
                val marker = focusedMarker
                if (marker != null) {
                    when (labelStyle) {
                        LabelStyle.Bubble -> {
                            drawMarker(canvas, mapView, marker, viewport, drawLabel = false, strict = false, chooseIcon = false)
                            val placement = computeBubblePlacement(mapView, focused, marker.point, bubblePlacement)
                            bubble.setAnchor(placement.anchor)
                            bubble.drawBubble(canvas, placement.offsetX, placement.offsetY)
                        }

                        LabelStyle.Focused -> {
                            drawMarker(canvas, mapView, marker, viewport, drawLabel = false, strict = false, chooseIcon = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Setting restoreCancelled to true first and letting restoreAsync reset it means any later onDestroy,
     * which sets it back to true, makes the pending job drop its result at the next check.
     */
    override fun onRestoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        restoreCancelled = true
        restoreAsync(appContext, savedInstanceState, key, this)
    }

    /**
     * Nothing is saved when the list is empty, so the hidden ids and the focus are dropped in that
     * case. The "focused" and "hidden" keys match the ones restoreAsync reads.
     */
    @Synchronized
    override fun onSaveState(outState: Bundle, key: String) {
        if (waypoints.isEmpty()) {
            return
        }

        outState.putLongArray(key, toLongArray(waypoints))

        focused?.let {
            outState.putParcelable(buildKey(key, "focused"), it)
        }

        if (hiddenIds.isNotEmpty()) {
            outState.putLongArray(buildKey(key, "hidden"), hiddenIds.toLongArray())
        }
    }

    @Synchronized
    fun add(waypoint: Waypoint) {
        addWaypoints(listOf(waypoint))
    }

    /**
     * Each new waypoint is compared with isSameAs against the growing list, so duplicates within
     * the same call are also dropped. The icon key must resolve to an icon.
     */
    @Synchronized
    fun addWaypoints(list: List<Waypoint>) {
        for (wp in list) {
            var isDup = false
            for (wpE in waypoints) {
                if (wpE.isSameAs(wp)) {
                    isDup = true
                    break
                }
            }
            if (!isDup) {
                waypoints.add(wp)
                markers.add(Marker(wp, iconProvider.getIcon(wp.iconKey())!!))
            }
        }
    }

    /**
     * The result of computeBubblePlacement: the bubble's vertical anchor and the screen point it
     * is drawn at.
     */
    private class LabelPlacement {
        var anchor = VAlign.BOTTOM
        var offsetX: Float = 0f
        var offsetY: Float = 0f
    }

    /**
     * Holds the per-waypoint drawing state: the short label, the icon, the last projected point
     * and the label's hit rectangle.
     */
    internal class Marker constructor(wp: Waypoint, mapIcon: MapIcon) {
        var label: String? = null
        var waypoint: Waypoint = wp
        var icon: MapIcon = mapIcon
        /**
         * Set only by drawMarker. It stays true while a marker is skipped as hidden or focused,
         * because that path does not write to it.
         */
        var visible = false
        var labelOffsetY: Float = 0f
        var labelDrawn = false

        /**
         * point and hitRect are allocated on first use and then reused on every frame.
         */
        val point: ScreenPoint by lazy { ScreenPoint() }
        val hitRect: Rect by lazy { Rect() }

        init {
            updateLabel()
        }

        /**
         * Names are cut to 16 characters. A blank name gives a null label, so no text is drawn for
         * that marker. labelOffsetY is (1 - anchorY) * height + offsetY; for example, anchorY 0.5,
         * height 40 and offsetY 0 give 20.
         */
        private fun updateLabel() {
            val str = waypoint.name()
            label = if (str.isNotBlank()) EventLogger.truncate(str, 16) else null
            labelOffsetY = (1f - icon.anchorY()) * icon.height() + icon.offsetY()
        }

        /**
         * Recomputes the label and labelOffsetY from the new waypoint and icon.
         */
        fun update(wp: Waypoint, icon: MapIcon) {
            waypoint = wp
            this.icon = icon
            updateLabel()
        }
    }
}
