/*
 * Keeps an ordered list of geographic route points that taps extend and drags move, and draws them
 * as a route with numbered markers. Taps, drags, deletes, reversals and clears become inner
 * command objects that are run through an undo manager. Each command changes the shared `points`
 * list, recomputes `distance` and refreshes the map through the MapViewProvider callback, so
 * setCallback must be called before any command runs. draw paints straight segments while
 * needsRedraw is set, then a routed polyline once RouteRequester reports back, then the markers on
 * top. selectPointAt, onDrag and the drawing routines share selectedIndex, downX/downY and the
 * drag deltas, so the dragged point is shown offset until the drag ends.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import androidx.core.content.ContextCompat
import app.waypoints.MapOverlay
import app.waypoints.MarkerDrawer
import app.waypoints.PointHandle
import com.miberen.mapapp.ui.LabelDrawing
import com.miberen.mapapp.ui.TextShape
import geometry.TouchHelper
import model.AbstractCommand
import model.Command
import app.geo.DistanceCalculator
import app.geo.GeoUtils
import model.PolylineRenderer
import model.RouteRequester
import app.geo.UndoManager
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.ScreenPoint
import theme.Colors
import theme.Dimens
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import kotlin.math.min

/**
 * Map overlay to create and edit the points of a route. All modifications are done
 * through undoable commands.
 */
class RouteEditOverlay(
    ctx: Context,
    @ColorInt color: Int,
    strokeWidth: Float,
    view: ImageView?,
    private val editable: Boolean
) : SpotOverlay(ctx, view), RouteRequester.OnRequestFinishedListener {

    /**
     * Callback to get the [MapViewHolder].
     */
    interface MapViewProvider {
        /**
         * Commands call this each time they need the map, so they always use the map view the
         * provider currently returns.
         */
        fun getMapView(): MapViewHolder
    }

    /**
     * General purpose [Command] that provides re-usable methods
     */
    abstract inner class EditCommand(mapView: MapViewHolder) : AbstractCommand() {

        /**
         * Throws IllegalStateException when setCallback was never called, so any execute, undo or
         * redo that refreshes the map depends on the callback being set.
         */
        protected fun getMapView(): MapViewHolder {
            return callback?.getMapView() ?: throw IllegalStateException("No callback set!!")
        }

        protected fun refreshMap() {
            getMapView().refresh()
        }

        /**
         * Reused by centerOnPoint for every projection, so no screen point is allocated per call.
         */
        private val tmpPoint = ScreenPoint()
        /**
         * Sized from the view when the command is built, not when it runs.
         */
        private val hitBounds: RectF

        init {
            // visible area of the map view, leaving a margin of 64 pixels at top and bottom
            val view = mapView as View
            // The cast throws ClassCastException if the holder is not a View. For a 1080x1920 view
            // this gives RectF(0, 64, 1080, 1856).
            hitBounds = RectF(0f, 64f, view.width.toFloat(), (view.height - 64).toFloat())
        }

        /**
         * Recenters only when the point projects outside hitBounds. With the bounds above, a point
         * at y = 20 lies in the top margin and becomes the new map center, while one at y = 500
         * leaves the map where it is.
         */
        fun centerOnPoint(gPoint: GeoPoint) {
            val mapView = getMapView()
            mapView.toScreen(gPoint, tmpPoint)
            if (!hitBounds.contains(tmpPoint.x, tmpPoint.y)) {
                mapView.setMapCenter(gPoint)
            }
        }
    }

    /**
     * Remove all points from this editor.
     */
    private inner class ClearRouteCommand(mapView: MapViewHolder) : EditCommand(mapView) {

        /**
         * Copy of the list taken by execute, so undo can put back exactly the points that were
         * cleared.
         */
        private val savedPoints = ArrayList<GeoPoint>()

        /**
         * Undo the modifications.
         */
        override fun undo() {
            // Clearing before addAll keeps the restored list equal to the saved one rather than
            // appending to what is there.
            synchronized(points) {
                points.clear()
                points.addAll(savedPoints)
            }
            updateDistance()

            refreshMap()
        }

        /**
         * Perform the modification.
         */
        override fun execute() {
            // Cleared first so that a repeated execute saves only the points present at that
            // moment.
            savedPoints.clear()
            savedPoints.addAll(points)
            points.clear()
            // The length is set to zero directly rather than recomputed. setDataSource(null) drops
            // any requested route and sets needsRedraw, so straight segments are drawn again if
            // points come back.
            distance = 0.0
            setDataSource(null)
            refreshMap()
        }

        /**
         * A short description of what the command does.
         */
        override val description: String
            get() = context!!.getString(Strings.clearRoute)
    }

    /**
     * Delete the given point.
     */
    private inner class DeletePointCommand(mapView: MapViewHolder, private val pointToDelete: GeoPoint) : EditCommand(mapView) {

        /**
         * Stays -1 when the point was not in the list at execute time, and undo then does nothing.
         */
        private var deletedIndex = -1

        /**
         * Undo the modifications.
         */
        override fun undo() {
            if (deletedIndex == -1) return
            points.add(deletedIndex, pointToDelete)
            updateDistance()
            refreshMap()
        }

        /**
         * Perform the modification.
         */
        override fun execute() {
            // indexOf and remove both match by equals and act on the first equal element, so undo
            // reinserts the point at the index it was removed from.
            deletedIndex = points.indexOf(pointToDelete)
            if (deletedIndex == -1) return

            points.remove(pointToDelete)
            updateDistance()

            refreshMap()
        }

        /**
         * A short description of what the command does.
         */
        override val description: String
            get() = context!!.getString(Strings.deletePoint)
    }

    /**
     * Replaces the point at position [fromIndex] with [toPoint].
     */
    private inner class MovePointCommand(mapView: MapViewHolder, private val fromIndex: Int,
                                         private val toPoint: GeoPoint) : EditCommand(mapView) {

        /**
         * The point that was replaced. It stays null until execute runs, so an undo before that
         * returns without changing anything.
         */
        private var movedPoint: GeoPoint? = null

        /**
         * Undo the modifications.
         */
        override fun undo() {
            val prevPoint = movedPoint ?: return

            points.add(fromIndex, prevPoint)
            points.removeAt(fromIndex + 1)
            distance = GeoUtils.routeLength(points)
            refreshMap()
        }

        /**
         * Perform the modification.
         */
        override fun execute() {
            // Insert then remove the shifted old entry, which replaces it in place. For example
            // [A, B, C] with fromIndex 1 and toPoint X becomes [A, X, B, C], then removeAt(2)
            // drops B, giving [A, X, C] with movedPoint = B; undo repeats this with B.
            points.add(fromIndex, toPoint)
            movedPoint = points.removeAt(fromIndex + 1)
            distance = GeoUtils.routeLength(points)
            refreshMap()
        }

        /**
         * A short description of what the command does.
         */
        override val description: String
            get() = context!!.getString(Strings.movePoint)
    }

    /**
     * Adds a [GeoPoint] after [afterPoint] (if not null). If it's null, it will be added
     * as last point.
     */
    private inner class AddPointCommand(mapView: MapViewHolder,
                                        private val addPoint: GeoPoint,
                                        private val afterPoint: GeoPoint3?) : EditCommand(mapView) {

        /**
         * Redo the modification by inserting the point after [afterPoint], or as last point.
         */
        override fun redo() {
            // Redo inserts the point as execute does, and centers the map on the new point
            // when it lies outside the margin area.
            val afterPointIndex = if (afterPoint != null) points.indexOf(afterPoint) else -1
            // Inserts right after afterPoint when it is still in the list, otherwise appends. For
            // example [A, B, C] with afterPoint B gives index 1, and the new point goes to index
            // 2: [A, B, X, C].
            if (afterPointIndex != -1) {
                points.add(afterPointIndex + 1, addPoint)
            } else {
                points.add(addPoint)
            }

            val size = points.size

            // With a single point there is no segment, so the length is recomputed only from two
            // points upward.
            if (size > 1) {
                updateDistance()
            }

            // Redo also recenters on the point, whereas execute marks it as selected instead.
            centerOnPoint(addPoint)

            refreshMap()
        }

        /**
         * Perform the modification.
         */
        override fun execute() {
            val afterPointIndex = if (afterPoint != null) points.indexOf(afterPoint) else -1
            if (afterPointIndex != -1) {
                points.add(afterPointIndex + 1, addPoint)
            } else {
                points.add(addPoint)
            }

            val size = points.size

            if (size > 1) {
                updateDistance()
            }

            // Selecting the new point makes the next tap or addPoint insert after it, so points
            // are chained in the order they are tapped.
            selectedPoint = addPoint

            refreshMap()
        }

        /**
         * Undo the modifications.
         */
        override fun undo() {
            // prevSize is the count before removal, so a value of 1 means the list is about to
            // become empty.
            val prevSize = points.size
            val removedIndex = points.indexOf(addPoint)

            points.remove(addPoint)

            if (prevSize > 1) {
                // The map recenters on the point that preceded the removed one, or on the new
                // first point when index 0 was removed. For example, removing X from [X, A]
                // centers on A.
                val prevGP = points[if (removedIndex > 0) removedIndex - 1 else 0]
                updateDistance()

                centerOnPoint(prevGP)
            } else {
                // The last point is gone, so the length is zero.
                distance = 0.0
            }

            refreshMap()
        }

        /**
         * A short description of what the command does.
         */
        override val description: String
            get() = context!!.getString(Strings.addPoint)
    }

    /**
     * Reverses the order of the route points.
     */
    private inner class OptimizeRouteCommand(mapView: MapViewHolder) : EditCommand(mapView) {

        /**
         * Undo the modifications.
         */
        override fun undo() {
            // Reversing twice restores the original order, so undo just reverses again.
            execute()
        }

        /**
         * Perform the modification.
         */
        override fun execute() {
            // With no points there is nothing to reverse and the map is not refreshed.
            if (points.isNotEmpty()) {
                synchronized(points) {
                    points.reverse()
                }

                refreshMap()
            }
        }

        /**
         * A short description of what the command does.
         */
        override val description: String
            get() = context!!.getString(Strings.reverseRoute)
    }

    /**
     * Paint for route segments and the routed polyline, with round caps so consecutive segments
     * join without gaps.
     */
    private val strokePaint = Paint().apply {
        this.color = color
        isAntiAlias = true
        style = Paint.Style.STROKE
        setStrokeWidth(strokeWidth)
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Copies the stroke paint, then makes it 2 pixels wider and semi-transparent black. It is
     * drawn first so it shows as an outline around the stroke.
     */
    private val shadowPaint: Paint = Paint(strokePaint).apply {
        this.color = Color.parseColor("#88000000")
        setStrokeWidth(strokeWidth + 2f)
    }

    private val markerDrawer = MarkerDrawer(ctx)

    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        setStrokeWidth(ctx.resources.getDimension(Dimens.labelStrokeWidth))
        this.color = ContextCompat.getColor(ctx, Colors.labelStroke)
    }

    /**
     * Marker border for the selected point; linePaint is used for all other markers.
     */
    private val highlightPaint = Paint(linePaint).apply {
        setStrokeWidth(ctx.resources.getDimension(Dimens.labelStrokeWidthSelected))
        this.color = Color.WHITE
    }

    private val labelPaint = TextPaint().apply {
        textSize = ctx.resources.getDimension(Dimens.labelTextSize)
        isAntiAlias = true
    }

    private val polylineRenderer = PolylineRenderer()

    /**
     * Fill colour passed to every marker shape created in getMarker.
     */
    @ColorInt
    private val markerColor = Color.parseColor("#88505BDA")

    /**
     * Cached route length, updated by the commands and setRoutePoints, and returned by
     * routeDistance.
     */
    private var distance: Double = 0.0
    /**
     * Shared by every command and drawing routine. ClearRoute undo, reverse and setRoutePoints
     * change it while holding its lock.
     */
    private val points = ArrayList<GeoPoint>()

    /**
     * Highlighted in drawMarkers; new points are inserted after it.
     */
    private var selectedPoint: GeoPoint? = null
    private var routeId: Long = -1

    private val tmpPoint = ScreenPoint()
    private val tmpGeoPoint = GeoPoint()

    /**
     * Index of the point being dragged, or -1 when none; drawing offsets this index by the drag
     * delta.
     */
    private var selectedIndex = -1
    private val touchHelper = TouchHelper()
    private val hitTestState = BoundingBox()

    /**
     * While true, straight segments are drawn. onRequestFinished turns it off once a routed
     * polyline exists, and setDataSource(null) turns it back on.
     */
    private var needsRedraw = true

    /**
     * Remembered on each draw so onRequestFinished can refresh the map; it is null until the first
     * draw.
     */
    private var mapView: MapViewHolder? = null

    private val distanceHelper = GeoUtils()

    private val routeHelper: RouteRequester = RouteRequester(ctx)
    private var routeSet: Boolean = false
    private var pendingPoints: List<GeoPoint>? = null

    private val distanceCalculator = DistanceCalculator()
    private val segmentStart = ScreenPoint()
    private val prevNeighbour = ScreenPoint()
    private val nextNeighbour = ScreenPoint()

    private val nextPointOnScreen = ScreenPoint()
    private val labelOffset = ScreenPoint()

    private val pointComparator = DistanceComparator()

    private val markerCache = HashMap<Int, TextShape>()

    private val colorPrimary: Int
    private val colorSecondary: Int

    private val labelMaxWidth: Float
    private val endPoint = ScreenPoint()
    private val highlightStrokeWidth: Float
    private val markerRadius: Float

    @Dimension
    private val hitSlop: Int

    init {
        // The application context is attached rather than the one passed in.
        attachContext(ctx.applicationContext)
        val resources = ctx.resources
        colorPrimary = ContextCompat.getColor(ctx, Colors.primary)
        colorSecondary = ContextCompat.getColor(ctx, Colors.secondary)
        labelMaxWidth = resources.getDimension(Dimensions.labelMaxWidth)
        highlightStrokeWidth = resources.getDimension(Dimens.labelStrokeWidthSelected)
        markerRadius = resources.getDimension(Dimens.labelTextSize)
        hitSlop = resources.getDimensionPixelSize(Dimensions.hitSlop)
    }

    /**
     * Drag state: the down position recorded by findPointAt and the offset from it measured in
     * ACTION_MOVE.
     */
    private var dragDeltaX: Int = 0
    private var dragDeltaY: Int = 0
    private var downX: Int = 0
    private var downY: Int = 0
    /**
     * Receives every command from runCommand and backs canUndo, canRedo, undo, redo and
     * hasEditHistory.
     */
    private val undoManager = UndoManager(
        ctx.getString(Strings.undo),
        ctx.getString(Strings.redo)
    )
    private var callback: MapViewProvider? = null

    init {
        setZOrder(901)
    }

    val canUndo: Boolean
        get() = undoManager.canUndo()

    val canRedo: Boolean
        get() = undoManager.canRedo()

    /** Takes back the last edit; false when there is none. */
    fun undo(): Boolean = undoManager.undo()

    /** Does the last taken-back edit again; false when there is none. */
    fun redo(): Boolean = undoManager.redo()

    /**
     * Get the route distance.
     */
    val routeDistance: Double
        get() = distance

    /**
     * Get the number of points in this object.
     */
    val pointCount: Int
        get() = points.size

    /**
     * Get the [ArrayList] of route points or an empty one (never null).
     */
    val routePoints: ArrayList<GeoPoint>
        get() = points

    /**
     * Check if the currently selected point is a point on the route.
     */
    val isSelectedOnRoute: Boolean
        get() {
            // Copied to a local so the null check smart-casts before the contains call.
            val tmpPoint = selectedPoint
            return tmpPoint != null && points.contains(tmpPoint)
        }

    val hasEditHistory: Boolean
        get() = undoManager.hasHistory()

    val isVisible: Boolean
        get() = isEnabled

    val isHighlighted: Boolean
        get() = selectedPoint != null

    /**
     * Set the [RouteEditOverlay.MapViewProvider] callback to get a reference to the
     * map view on commands.
     */
    fun setCallback(cb: MapViewProvider) {
        callback = cb
    }

    /**
     * Set the internal points array and id to the given values.
     */
    fun setRoutePoints(routePoints: ArrayList<GeoPoint>, routeId: Long) {
        // Replaces the list and id directly, without going through the undo manager.
        synchronized(points) {
            this.points.clear()
            this.points.addAll(routePoints)
            this.routeId = routeId
            distance = GeoUtils.routeLength(routePoints)
        }
    }

    /**
     * Hands the routed points to the renderer and stops drawing straight segments.
     */
    override fun onRequestFinished(pdg: RouteRequester) {
        needsRedraw = false
        polylineRenderer.setPoints(pdg.routePoints)
        mapView?.refresh()
    }

    /**
     * Request a route for the given points, or clear the requested route if null.
     */
    fun setDataSource(dataSource: List<GeoPoint>?) {
        // A non-null source starts a route request and sets routeSet, so draw renders the polyline
        // once the requester is ready.
        if (dataSource != null) {
            routeHelper.requestRoute(dataSource, this)
            pendingPoints = dataSource
            routeSet = true
        } else {
            pendingPoints = null
            routeSet = false
            needsRedraw = true
        }
    }

    /**
     * Stores the map view before the empty check, so onRequestFinished can refresh even while
     * there are no points.
     */
    override fun draw(dc: Canvas, mapView: MapViewHolder, mapDisplay: MapOverlay.DrawTarget, matrix: Matrix?) {
        this.mapView = mapView

        if (points.isEmpty()) return

        // Filled first because both the segment walk and the polyline renderer clip against it.
        mapView.fillBoundingBox(hitTestState)

        if (needsRedraw) {
            drawRouteLines(dc, mapView, hitTestState, matrix)
        }

        // The polyline is scaled from the zoom level and base scale of the map.
        if (routeSet && routeHelper.isReady) {
            val zoomLevel = mapView.zoomLevelAdjustedToEPSG3857
            val baseScale = mapView.baseScale
            val scale = routeHelper.calculateScale(zoomLevel, baseScale)
            polylineRenderer.render(dc, mapView, hitTestState, scale, strokePaint, shadowPaint)
        }

        // Markers are drawn last so they sit above every line.
        drawMarkers(dc, mapView, matrix)
    }

    /**
     * Draws a sample route as a diagonal line with a marker at each end.
     */
    override fun drawLegend(canvas: Canvas) {
        val width = canvas.width
        val height = canvas.height

        val halfW = width / 2f
        val halfH = height / 2f

        val minHalf = min(halfW, halfH)
        val offset = minHalf / 8f

        // For a 200x100 canvas with markerRadius 10: minHalf = 50 and offset = 6.25, so the line
        // runs from (16.25, 83.75) to (183.75, 16.25).
        val startX = offset + markerRadius
        val startY = height - startX
        val endX = width - startX
        val endY = startX

        canvas.drawLine(startX, startY, endX, endY, shadowPaint)
        canvas.drawLine(startX, startY, endX, endY, strokePaint)

        // End markers are drawn only when four radii fit in the shorter side; 40 < 100 in the
        // example above.
        if (markerRadius * 4 < min(width, height)) {
            markerDrawer.draw(canvas, startX, startY, false)
            markerDrawer.draw(canvas, endX, endY, false)
        }
    }

    /**
     * Walks consecutive pairs (point, pt) and draws a segment when the pair lies within bounds.
     * The first pass pairs points[0] with itself.
     */
    private fun drawRouteLines(
        canvas: Canvas,
        mapView: MapViewHolder,
        bounds: BoundingBox,
        matrix: Matrix?
    ) {
        if (points.size < 2) return

        // When a pair is skipped, the flag goes false and is never reset, so every later drawn
        // segment projects its start again from the previous point.
        var point = points[0]
        var prevPointFullyVisible = true

        transform(mapView, point, matrix, segmentStart)

        // Dragging the first point shifts where the first segment starts.
        if (selectedIndex == 0) {
            // Display the start of the first segment being dragged.
            segmentStart.x += dragDeltaX
            segmentStart.y += dragDeltaY
        }

        for ((index, pt) in points.withIndex()) {
            if (distanceHelper.isWithinBounds(point, pt, bounds)) {
                if (!prevPointFullyVisible) {
                    transform(mapView, point, matrix, segmentStart)
                }

                transform(mapView, pt, matrix, endPoint)

                // The dragged end is shifted by the delta. Because the start is then copied from
                // endPoint, the next segment also starts at the dragged position.
                if (index == selectedIndex) {
                    // Display the end of a segment being dragged.
                    endPoint.x += dragDeltaX
                    endPoint.y += dragDeltaY
                }

                canvas.drawLine(segmentStart.x, segmentStart.y, endPoint.x, endPoint.y, shadowPaint)
                canvas.drawLine(segmentStart.x, segmentStart.y, endPoint.x, endPoint.y, strokePaint)

                segmentStart.x = endPoint.x
                segmentStart.y = endPoint.y
            } else {
                prevPointFullyVisible = false
            }

            point = pt
        }
    }

    /**
     * Projects each point with the matrix. The dragged point gets a plain marker at its offset
     * position and no label; every other point gets a marker and a label placed away from its
     * neighbouring segments.
     */
    private fun drawMarkers(canvas: Canvas, mapView: MapViewHolder, matrix: Matrix?) {
        val size = points.size
        if (size < 1) return

        // Screen position of the previous point, allocated on the first pass and then overwritten,
        // so it is null only while i is 0.
        var prevPoint: ScreenPoint? = null

        for (i in 0 until size) {
            val point = points[i]
            transform(mapView, point, matrix, tmpPoint)

            val marker = getMarker(point, i)

            // The dragged point is drawn at its offset position.
            if (i == selectedIndex) {
                markerDrawer.draw(canvas, tmpPoint.x + dragDeltaX, tmpPoint.y + dragDeltaY, true)
            } else {
                val isSelectedPoint = selectedPoint?.run { this == point } ?: false

                marker.paint.apply {
                    if (isSelectedPoint) {
                        typeface = Typeface.DEFAULT_BOLD
                    } else {
                        typeface = Typeface.DEFAULT
                    }
                }
                marker.setBorderPaint(if (isSelectedPoint) highlightPaint else linePaint)
                markerDrawer.draw(canvas, tmpPoint.x, tmpPoint.y, isSelectedPoint)
                // The previous neighbour exists from the second point on, and the next one up to
                // the last point. The next one is projected with toScreen and no matrix.
                var drawPrevSegment = prevPoint != null
                var drawNextSegment = false
                if (size > 1 && i < size - 1) {
                    mapView.toScreen(points[i + 1], nextPointOnScreen)
                    nextNeighbour.set(nextPointOnScreen.x, nextPointOnScreen.y)
                    drawNextSegment = true
                }
                // touchHelper.label returns a position code that positionLabel turns into an
                // offset.
                val labelPos = touchHelper.label(
                    tmpPoint,
                    if (drawPrevSegment) prevNeighbour.set(prevPoint!!.x, prevPoint.y) else null,
                    if (drawNextSegment) nextNeighbour else null
                )

                positionLabel(labelPos, marker, labelOffset)
                marker.draw(
                    canvas,
                    tmpPoint.x + labelOffset.x,
                    tmpPoint.y + labelOffset.y
                )
            }

            if (prevPoint == null) {
                prevPoint = ScreenPoint()
            }

            prevPoint.set(tmpPoint)
        }
    }

    /**
     * Run the given [Command] through the undo manager.
     */
    private fun runCommand(command: Command) {
        undoManager.execute(command)
    }

    /**
     * Find the point at the given screen coordinates and return a
     * [app.waypoints.PointHandle] if it exists. Default: null
     */
    private fun findPointAt(x: Float, y: Float, mapView: MapViewHolder): PointHandle? {
        // Collects points inside the visible box and sorts them with the comparator after setting
        // its origin to the tapped location. Each one is then tested against a square reaching
        // hitSlop pixels in every direction; the first hit wins. It also records downX/downY as
        // the drag origin.
        var returnValue: PointHandle? = null
        mapView.fillBoundingBox(hitTestState)

        val potentialPoints = ArrayList<GeoPoint>()
        for (point in points) {
            if (hitTestState.contains(point)) {
                potentialPoints.add(point)
            }
        }

        mapView.findGeoPoint(x, y, tmpGeoPoint)

        pointComparator.originLat = tmpGeoPoint.lat
        pointComparator.originLon = tmpGeoPoint.lon

        Collections.sort(potentialPoints, pointComparator)

        for (point in potentialPoints) {
            mapView.toScreen(point, tmpPoint)

            // With hitSlop 24, a point at (100, 200) gets the box 76..124 by 176..224, so a tap at
            // (110, 190) hits it.
            val bounds = RectF(tmpPoint.x, tmpPoint.y, tmpPoint.x, tmpPoint.y)
            bounds.inset(-hitSlop.toFloat(), -hitSlop.toFloat())

            if (bounds.contains(x, y)) {
                // indexOf returns the first equal point, so duplicate points resolve to the
                // earliest one.
                val index = points.indexOf(point)

                downX = x.toInt()
                downY = y.toInt()

                mapView.invalidate()

                returnValue = PointHandle(point).apply {
                    setIndex(index)
                    setPixelX(downX)
                    setPixelY(downY)
                }

                break
            }
        }

        return returnValue
    }

    /**
     * Delete the currently selected point.
     */
    fun deleteSelected(mapView: MapViewHolder): Boolean {
        // Deletes only when the selected point is still in the list.
        val sPt = selectedPoint ?: return false
        if (points.contains(sPt)) {
            runCommand(DeletePointCommand(mapView, sPt))
            return true
        }
        return false
    }

    /**
     * Add a GeoPoint to the path of this editor.
     */
    fun addPoint(mapView: MapViewHolder, gp: GeoPoint) {
        // Inserts after the selected point, or appends when nothing is selected or the selected
        // point is no longer in the list.
        runCommand(AddPointCommand(mapView, gp, selectedPoint))
    }

    /**
     * Using the given x/y coordinates on screen, select the point at those coordinates.
     *
     * @return true if a point was selected.
     */
    override fun selectPointAt(x: Float, y: Float, mapView: MapViewHolder): Boolean {
        // A miss sets selectedPoint to null and selectedIndex to -1, because both come from the
        // null handle.
        if (!editable) return false
        var returnValue = false
        if (points.isNotEmpty()) {
            val handle = findPointAt(x, y, mapView)
            selectedPoint = handle?.point
            selectedIndex = handle?.getIndex() ?: -1

            if (selectedIndex != -1) {
                returnValue = true

                setVisible(true)

                draw(mapView, downX, downY)
            }
        }
        return returnValue
    }

    /**
     * Reverse the order of the route points.
     */
    fun optimizeRoute(mapView: MapViewHolder) {
        runCommand(OptimizeRouteCommand(mapView))
    }

    /**
     * Remove all points from this editor.
     */
    fun clearRoute(mapView: MapViewHolder) {
        runCommand(ClearRouteCommand(mapView))
    }

    /**
     * Clears any drag index first. A hit on the already selected point deselects it, and a hit on
     * another point selects it. A miss converts the tap to a geo point and adds it after the
     * previously selected point. Returns true whenever the overlay is editable.
     */
    override fun onTap(e: MotionEvent, mapView: MapViewHolder): Boolean {
        if (!editable) return false

        selectedIndex = -1

        val t = findPointAt(e.x, e.y, mapView)

        if (t != null) {
            // The selection is compared by list index rather than by reference.
            if (selectedPoint != null && points.indexOf(selectedPoint!!) == t.getIndex()) {
                selectedPoint = null
            } else {
                selectedPoint = t.point
            }

            mapView.refresh()
        } else {
            // When the tap has no geo position, the selection is cleared and nothing is added.
            val gp = mapView.findGeoPoint(e.x, e.y, null)

            val prevSelected = selectedPoint

            selectedPoint = gp

            if (gp != null) {
                runCommand(AddPointCommand(mapView, gp, prevSelected))
            }
        }

        return true
    }

    override fun onDrag(e: MotionEvent, mapView: MapViewHolder): Boolean {
        // Acts only after selectPointAt has set selectedIndex; otherwise the event is left to
        // others.
        if (!editable || selectedIndex == -1) return false

        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
            }

            MotionEvent.ACTION_UP -> {
                // The original point is projected, shifted by the delta and converted back. For
                // example, (300, 400) with a delta of (20, -10) is dropped at (320, 390).
                val pt = points[selectedIndex]
                val pixelPos = ScreenPoint()
                mapView.toScreen(pt, pixelPos)

                pixelPos.x += dragDeltaX
                pixelPos.y += dragDeltaY

                val gp = mapView.findGeoPoint(pixelPos.x, pixelPos.y, null)

                if (gp != null) {
                    // gp starts as a copy of the original point, then is filled again from the
                    // dropped screen position.
                    gp.copyFrom(pt)
                    mapView.findGeoPoint(pixelPos.x, pixelPos.y, gp)

                    // The drag state is reset before the command runs, so the refresh it triggers
                    // draws the point without an offset. When gp is null, the drag state is kept.
                    val current = selectedIndex
                    selectedIndex = -1

                    dragDeltaY = 0
                    dragDeltaX = dragDeltaY
                    downY = 0
                    downX = 0

                    selectedPoint = gp

                    runCommand(MovePointCommand(mapView, current, gp))

                    setVisible(false)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // The delta is measured from the down position recorded in findPointAt.
                dragDeltaX = e.x.toInt() - downX
                dragDeltaY = e.y.toInt() - downY

                mapView.invalidate()

                draw(mapView, downX + dragDeltaX, downY + dragDeltaY)
            }

            else -> return false
        }

        return true
    }

    private fun updateDistance() {
        distance = GeoUtils.routeLength(points)
    }

    /**
     * Markers are cached by list index, so after an insert, delete or reverse a cached marker gets
     * the label of whatever point now sits at that index.
     */
    private fun getMarker(point: GeoPoint, pointIndex: Int): TextShape {
        var marker = markerCache[pointIndex]

        if (marker == null) {
            marker = TextShape(
                context!!,
                null,
                labelPaint.textSize,
                ContextCompat.getColor(context!!, android.R.color.white),
                markerColor
            )
            marker.setShape(LabelDrawing.Shape.Circle)
            marker.setRadius(context!!.resources.getDimension(Dimens.labelRadius))
            markerCache[pointIndex] = marker
        }

        // Labels shorter than 3 characters use a circle and longer ones a rounded rectangle. For
        // example, "7" is a circle, while "123" and "2: Bridge" are rounded rectangles.
        val label = buildLabel(point, pointIndex)
        marker.setShape(
            if (label.length < 3)
                LabelDrawing.Shape.Circle
            else
                LabelDrawing.Shape.RoundedRect
        )
        marker.setText(label)

        return marker
    }

    /**
     * Compute the label offset for the given position (2: above, 4: right, 16: left, else below).
     */
    private fun positionLabel(position: Int, label: TextShape, offset: ScreenPoint) {
        val cbW = label.bounds.width()
        val cbH = label.bounds.height()

        val halfW = cbW / 2f
        val halfH = cbH / 2f

        // With markerRadius 10 and a 40x20 label, code 4 gives an offset of (30, 0) and any
        // unlisted code gives (0, 20).
        when (position) {
            2 -> {
                offset.x = 0f
                offset.y = -(markerRadius + halfH)
            }
            4 -> {
                offset.x = markerRadius + halfW
                offset.y = 0f
            }
            16 -> {
                offset.x = -(markerRadius + halfW)
                offset.y = 0f
            }
            else -> {
                offset.x = 0f
                offset.y = markerRadius + halfH
            }
        }
    }

    private fun buildLabel(point: GeoPoint, pointIndex: Int): String {
        val pointLabel = point.getAttribute("label")
        // Numbering is 1-based, so index 0 is labelled "1".
        val sb = StringBuilder("${pointIndex + 1}")
        // With a label attribute the text becomes "3: Bridge", cut with an ellipsis at the end to
        // fit labelMaxWidth. A bare number is not shortened.
        if (pointLabel != null) {
            sb.append(": $pointLabel")
            return TextUtils.ellipsize(
                sb.toString(),
                labelPaint,
                labelMaxWidth,
                TextUtils.TruncateAt.END
            ).toString()
        }
        return sb.toString()
    }
}
