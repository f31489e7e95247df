/*
 * Draws an elevation-over-distance chart. Data arrives through loadData (from sample points) or
 * setData (from a ready data set), and either path passes the profile length and min/max elevation
 * to the inner Viewport. The Viewport waits until it has both that range and a plot size from
 * onSizeChanged, then computes pxPerX, yScale, the shown y range and the x:y scale. drawChart
 * rebuilds the cached area and line paths only while the viewport is dirty. onDraw adds grid
 * lines, markers, a current-elevation line and x labels. The shared done flag means the listener
 * is told at most once after each setData or setSamples call.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.views.SyncableView
import app.geo.MeasureValue
import app.geo.UnitConverter
import sensors.ElevationDataSet
import sensors.GeoPoint
import theme.Dimens
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Shows an elevation profile chart.
 */
class ElevationProfileView(context: Context, attrs: AttributeSet?) : BaseChartView(context, attrs),
    SyncableView {

    companion object

    /**
     * Upper bound for the automatically computed x:y scale.
     */
    var xyScaleMax = 100.0

    /**
     * Set by loadData and setData; syncWith reads another view's value to copy its data.
     */
    var elevationDataSet: ElevationDataSet? = null
        private set
    private var callback: ElevationDataSet.ElevationDataListener? = null
    /**
     * Guards listener delivery: loadData and Viewport.notifyChanged both check it before calling a
     * listener, and both set it afterwards.
     */
    private var done = false
    /**
     * onDraw returns before drawing the chart until a data set has been applied.
     */
    private var ready = false

    private val markerRadius: Float

    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f

    private var points: ArrayList<ElevationDataSet.ElevationPoint>? = null

    private var dataList: List<GeoPoint>? = null

    private var hoverMarker: Marker? = null

    private var drawMethod = 0 // filled area with line = 0 or a dot per point = 1

    private val areaPaint: Paint
    private val linePaint: Paint
    private val bandPaint: Paint

    private val areaPath = Path()
    private val linePath = Path()

    /**
     * Supplies the margins, paints, tick and label sizes used by every pixel mapping and drawing
     * step.
     */
    internal val avRes = ProfileResources(context, attrs)
    val viewport = Viewport()

    private val markers = ArrayList<Marker>()

    private val decimalFormat = DecimalFormat("###.##")
    private val valueFormat = MeasureValue()

    private val textBounds = Rect()
    private val lastLabelBounds = Rect()
    private var labelShown = false
    /**
     * Pixel y of the last drawn y label; drawYLabel compares against it to avoid overlapping
     * labels.
     */
    private var lastLabelY = Float.MIN_VALUE

    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative one, so a first hover at
     * distance 0.0 still counts as a change.
     */
    private var lastDistance = Double.MIN_VALUE

    private var currentElevation: Float? = null
    private var currentLabel = ""

    var autoAdjustXYScale = true

    /**
     * Added to x only when formatting x labels, so labels show distance from some start other than
     * the chart's zero.
     */
    var xStartOffset = 0f

    val xyScale: Double
        get() = viewport.xyScale

    val xyScaleString: String
        get() = "x:y = 1:" + decimalFormat.format(xyScale)

    init {
        areaPaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#cc6666cc")
            style = Paint.Style.FILL_AND_STROKE
        }
        linePaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#ff3333cc")
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(Dimens.lineWidth)
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        bandPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#884444aa")
        }

        setBackgroundColor(Color.TRANSPARENT)

        markerRadius = resources.getDimension(DimenIds.dotRadius)

        decimalFormat.isDecimalSeparatorAlwaysShown = false

        // In the layout editor a fixed sample profile is loaded, so the preview draws a chart.
        if (isInEditMode) {
            dataList = arrayListOf(
                GeoPoint(50.0, 7.0, 80f),
                GeoPoint(50.1, 7.1, 91f),
                GeoPoint(50.2, 7.1, 123f),
                GeoPoint(50.2, 7.2, 111f),
                GeoPoint(50.25, 7.25, 98f),
                GeoPoint(50.3, 7.28, 132f)
            )

            loadData(null)
        }
    }

    /**
     * Rebuilds the two cached paths for the visible x range. The line path traces the points; the
     * area path traces the same points but starts and ends on the baseline at displayMinY, so it
     * encloses a filled region. Fewer than two points leave both paths empty.
     */
    private fun buildPath() {
        areaPath.reset()
        linePath.reset()

        val n = points?.size ?: 0
        if (n <= 1) return

        // begin one point before the first point inside the view
        var startIndex = 0
        // Example: distances 0, 100, 200, 300 with minX 150; i = 2 is the first above 150, so
        // startIndex = 1 and the segment entering the view is kept. If no point lies past minX,
        // startIndex stays 0.
        for (i in 1 until n) {
            if (points!![i].distance > viewport.minX) {
                startIndex = i - 1
                break
            }
        }
        // continue up to the first point outside of the view
        var endIndex = n - 1
        // With maxX 250, i = 3 is the first beyond it, so endIndex = 3. If none lies beyond, the
        // last point ends the path.
        for (i in startIndex until n) {
            if (points!![i].distance > viewport.maxX) {
                endIndex = i
                break
            }
        }

        // The area is closed down to this baseline rather than to the view bottom.
        val eBase = viewport.displayMinY
        val yBase = yToPx(eBase)

        // start at the bottom left
        areaPath.moveTo(avRes.leftMargin(), yBase)

        var xLast = 0f
        for (i in startIndex..endIndex) {
            val p = points!![i]
            xLast = xToPx(p.distance.toDouble())
            val y = yToPx(p.elevation.toDouble())

            areaPath.lineTo(xLast, y)

            if (i == startIndex) {
                linePath.moveTo(xLast, y)
            } else linePath.lineTo(xLast, y)

        }
        // make sure the area is closed
        areaPath.lineTo(xLast, yBase)
        areaPath.close()
    }

    /**
     * When isFixedMin is set, the span from elevation zero up to displayMinY gets grid lines and
     * the bottom axis sits at zero. Otherwise the axes start at displayMinY.
     */
    private fun drawAxes(canvas: Canvas) {
        val l = avRes.leftMargin()
        val r = xToPx(viewport.maxX)
        val base = yToPx(0.0)
        val y0 = yToPx(viewport.displayMinY)
        val top = yToPx(viewport.maxY)

        if (viewport.isFixedMin) {
            avRes.drawGridLine(canvas, l, base, l, y0)
            avRes.drawGridLine(canvas, r, base, r, y0)

            canvas.drawLine(l, y0, l, top, avRes.axisPaint())
            canvas.drawLine(r, y0, r, top, avRes.axisPaint())

            avRes.drawGridLine(canvas, l, y0, r, y0)
        } else {
            canvas.drawLine(l, y0, l, top, avRes.axisPaint())
            canvas.drawLine(r, y0, r, top, avRes.axisPaint())
        }

        // Reset so the first y label in this pass is never suppressed by the spacing check.
        lastLabelY = Float.NEGATIVE_INFINITY
        drawYLabel(canvas, viewport.maxY)
        drawYLabel(canvas, viewport.minY)

        // top
        avRes.drawGridLine(canvas, l, top, r, top)

        // line at the "bottom"
        canvas.drawLine(
            l,
            if (viewport.isFixedMin) base else y0,
            r,
            if (viewport.isFixedMin) base else y0,
            if (viewport.isFixedMin) avRes.axisPaint() else avRes.axisPaint()
        )
    }

    /**
     * Draws a tick and a distance label at data x. A label that would overlap the last drawn x
     * label is skipped. onDraw clears labelShown before the first call, so the start label always
     * draws.
     */
    private fun drawXLabel(canvas: Canvas, x: Double) {
        val distance = xStartOffset + x

        val uV = UnitConverter.formatDistance(distance.toDouble(), true, valueFormat)

        val label = uV.formatWithValue(context)
        var labelX = xToPx(x)

        val base = yToPx(if (viewport.isFixedMin) 0.0 else viewport.displayMinY)
        // tick
        canvas.drawLine(labelX, base, labelX, base + avRes.tickLength(), avRes.axisPaint())

        // text
        val labelY = base + avRes.labelPaint().getTextSize() + avRes.tickLength() + avRes.labelGap()

        // measure the label
        avRes.labelPaint().setTextAlign(Paint.Align.CENTER)
        avRes.labelPaint().getTextBounds(label, 0, label.length, textBounds)
        // Moves the measured bounds to where the centred text will appear, so the overlap and edge
        // checks use real screen positions.
        textBounds.offsetTo(
            labelX.toInt() - textBounds.centerX(),
            (base - textBounds.exactCenterY() + avRes.tickLength() + avRes.labelGap()).toInt()
        )

        // keep the label inside the view
        if (textBounds.left < 0) {
            val diff = -textBounds.left
            labelX += diff
            textBounds.offset(diff, 0)
        } else if (textBounds.right > width) {
            val diff = textBounds.right - width
            labelX -= diff
            textBounds.offset(-diff, 0)
        }

        // Skips this label if it intersects the previous drawn one. Later labels are compared only
        // with the last label actually drawn.
        if (labelShown == false || Rect.intersects(lastLabelBounds, textBounds) == false) {
            canvas.drawText(label, labelX, labelY, avRes.labelPaint())
            lastLabelBounds.set(textBounds)
            labelShown = true
        }
    }

    /**
     * Draws a right-aligned elevation label with a tick left of the plot. Labels closer than one
     * text height to the previous one are skipped.
     */
    private fun drawYLabel(canvas: Canvas, y: Double) {
        if (avRes.showYLabels() == false) return

        val py = yToPx(y)
        // Example: text size 30 and the previous label at py 100; a label at py 120 is skipped,
        // one at py 140 is drawn.
        if (abs(py - lastLabelY) < avRes.labelPaint().getTextSize()) return

        val uV = UnitConverter.formatMeters(y, valueFormat)

        val label = uV.formatWithValue(context)
        var labelY = py

        // tick
        val left = avRes.leftMargin()
        canvas.drawLine(left - avRes.tickLength(), py, left, py, avRes.axisPaint())

        // text
        labelY += avRes.labelPaint().getTextSize() / 3

        // Right alignment makes the text end just left of the tick, whatever its length.
        avRes.labelPaint().setTextAlign(Paint.Align.RIGHT)
        canvas.drawText(
            label,
            left - avRes.tickLength() - avRes.labelSpacing(),
            labelY,
            avRes.labelPaint()
        )

        lastLabelY = py
    }


    /**
     * Builds a fresh data set from dataList, which must be non-null. The result is applied in
     * onLoaded, and the listener passed in is called only if notifyChanged has not already
     * reported this load.
     */
    private fun loadData(cb: ElevationDataSet.ElevationDataListener?) {
        val ds = ElevationDataSet()
        elevationDataSet = ds.load(dataList!!, object : ElevationDataSet.ElevationDataListener {
            override fun onLoaded(elevationDataSet: ElevationDataSet) {
                this@ElevationProfileView.elevationDataSet = elevationDataSet
                points = elevationDataSet.points

                viewport.setRange(
                    elevationDataSet.profileLength,
                    elevationDataSet.minElevation,
                    elevationDataSet.maxElevation
                )

                ready = true
                setSthChanged(true)
                invalidate()

                // setRange may already have notified through notifyChanged and set done, in which
                // case cb is not called again here.
                if (cb != null && !done) {
                    cb.onLoaded(elevationDataSet)
                    done = true
                }
            }

            override fun onNoData() {
                // do nothing
            }
        })
    }

    /**
     * Example: pxPerX 0.5, minX 100, left margin 40, x = 300 gives 0.5 × 200 + 40 = 140.
     */
    private fun xToPx(x: Double) =
        (viewport.pxPerX * (x - viewport.minX) + avRes.leftMargin()).toFloat()

    /**
     * The first branch measures y from zero and is used when minY is 0 or y lies clearly below
     * minY. Otherwise y is measured from minY and lifted by labelInset. Example: height 500,
     * yScale 2, bottom margin 30, inset 10, minY 100; y = 150 gives 500 − 100 − 30 − 10 = 360, and
     * y = 0 gives 500 − 0 − 30 = 470.
     */
    private fun yToPx(y: Double): Float {
        return if (viewport.minY == 0.0 || y < viewport.minY && abs(y - viewport.minY) > 0.00001)
            (viewHeight - viewport.yScale * y - avRes.bottomMargin()).toFloat()
        else (viewHeight - viewport.yScale * (y - viewport.minY) - avRes.bottomMargin() - avRes.labelInset()).toFloat()
    }


    /**
     * Draws the data in the mode set by drawMethod, then the axes. onDraw reaches this through
     * super.onDraw only after data is ready.
     */
    override fun drawChart(canvas: Canvas) {
        val rightPx = xToPx(viewport.maxX)

        when (drawMethod) {
            0 -> {
                // Paths are rebuilt only after computeScale or setDrawMethod marks the viewport
                // dirty. Frames in between reuse the cached paths.
                if (viewport.dirty) {
                    buildPath()
                    viewport.dirty = false
                }

                // Clip drawing to the inner plot area
                canvas.save()
                // The area path reaches one point outside the view on each side, so clipping keeps
                // it inside the plot margins.
                canvas.clipRect(
                    avRes.leftMargin(),
                    avRes.topMargin(),
                    rightPx,
                    height - avRes.bottomMargin()
                )

                // band between zero and the displayed minimum
                if (viewport.isFixedMin) {
                    val yZero = yToPx(0.0)
                    val yMin = yToPx(viewport.displayMinY)
                    canvas.drawRect(avRes.leftMargin(), yMin, rightPx, yZero, bandPaint)
                }

                // draw precomputed shapes
                canvas.drawPath(areaPath, areaPaint)
                canvas.drawPath(linePath, linePaint)

                canvas.restore()
            }

            1 -> {
                // Dot mode draws every point without clipping or an x-range cut, and needs points
                // to be non-null.
                for (point in points!!) {
                    val x = xToPx(point.distance.toDouble())
                    val y = yToPx(point.elevation.toDouble())

                    canvas.drawCircle(x, y, markerRadius, areaPaint)
                }
            }
        }

        drawAxes(canvas)

    }


    /**
     * other must be an ElevationProfileView with a data set, or the cast or the !! throws. Only
     * the data is copied, with no listener.
     */
    override fun syncWith(other: View) {
        val evpView = other as ElevationProfileView
        setData(evpView.elevationDataSet!!, null)
    }

    fun addMarker(ctx: Context, distance: Float, elevation: Float): Marker {
        return Marker(ctx, distance, elevation).apply {
            markers.add(this)
        }
    }

    /**
     * Creates the hover marker on the first call. Later calls move it to the elevation at dist,
     * only when the data is loaded and dist differs from the last value.
     */
    fun updateHover(ctx: Context, dist: Double) {
        if (hoverMarker == null)
            synchronized(markers) {
                hoverMarker = Marker(ctx, 0f, 0f).apply {
                    markers.add(this)
                }
            }

        elevationDataSet?.apply {
            if (isLoaded() && dist != lastDistance) {
                val ele = elevationAt(dist)
                hoverMarker!!.update(
                    dist.toFloat(),
                    ele.toFloat(),
                    UnitConverter.formatMeters(ele, valueFormat).formatWithValue(context)
                )
                lastDistance = dist
            }
        }
    }


    /**
     * The elevation of the current position, drawn as a line across the plot with its value.
     */
    fun setElevation(ctx: Context, elevation: Float) {
        // Only stored here. The line and label appear on the next onDraw.
        currentElevation = elevation
        currentLabel = UnitConverter.formatMeters(elevation.toDouble(), valueFormat).formatWithValue(ctx)
    }

    /**
     * Applies a data set that is already loaded. It does not call invalidate itself; scaling, and
     * the listener call, happen in setRange once a size is known.
     */
    fun setData(elevationDataSet: ElevationDataSet, cb: ElevationDataSet.ElevationDataListener?) {
        this.elevationDataSet = elevationDataSet
        this.points = elevationDataSet.points
        this.callback = cb

        // Cleared so notifyChanged reports this new data set to cb.
        done = false

        viewport.setRange(elevationDataSet.profileLength, elevationDataSet.minElevation, elevationDataSet.maxElevation)

        ready = true
    }

    /** Sets the data; [onMarker] gets the position marker added for it (hidden until shown). */
    fun setData(elevationDataSet: ElevationDataSet, onMarker: (Marker) -> Unit) {
        // The cast picks the listener overload, not this lambda overload.
        setData(elevationDataSet, null as ElevationDataSet.ElevationDataListener?)
        onMarker(addMarker(context, 0f, 0f).apply { setVisible(false) })
    }

    /**
     * Stores samples and the listener, then builds a data set from them. onSizeChanged rebuilds it
     * from the same samples on later size changes.
     */
    fun setSamples(data: List<GeoPoint>, cb: ElevationDataSet.ElevationDataListener?) {
        dataList = data
        callback = cb

        done = false

        loadData(cb)
    }

    private fun setDrawMethod(method: Int) {
        drawMethod = method
        viewport.dirty = true
        setSthChanged(true)
    }

    override fun getBgColor(): Int {
        return avRes.backgroundColor()
    }

    /**
     * Holds the data range, plot size in pixels and the scales derived from them. Any change
     * recomputes everything through notifyChanged.
     */
    inner class Viewport {
        private var dataUnit = 0.0

        var minY = 0.0
            private set
        var maxY = 0.0
            private set

        var minX = 0.0
            private set
        var maxX = 0.0
            private set

        var displayMinY = 0.0
            private set
        var displayMaxY = 0.0
            private set

        var widthPx = 0
            private set
        private var heightPx = 0

        var pxPerX = 0.0
            private set

        // pixels per elevation unit
        var yScale = 0.0
            private set

        private var scaleSteps = 0

        private var hasSize = false
        private var hasRange = false

        var isFixedMin = false
            private set

        private var computed = false

        var xyScale = 1.0
            private set

        var dirty = true

        /**
         * Computes the scale as soon as both the data range and the view size are known.
         */
        private fun notifyChanged() {
            // Scaling needs both setRange and setSize. Whichever arrives second triggers it.
            if (!hasSize || !hasRange) return
            // A zero-length or flat profile leaves the scales unchanged, which avoids a zero
            // divisor.
            if (dataUnit == 0.0 || maxY - minY == 0.0) return

            computeScale(0.0, dataUnit, autoAdjustXYScale)
            computed = true

            val ds = elevationDataSet
            if (ds != null) {
                // The data set, or its absence, is reported once; done is then set for the outer
                // view.
                if (done) return
                callback?.onLoaded(ds)
            } else {
                if (done) return
                callback?.onNoData()
            }
            done = true
        }

        fun setRange(dataUnit: Double, minValue: Double, maxValue: Double) {
            this.dataUnit = dataUnit
            this.minY = minValue
            this.maxY = maxValue
            hasRange = true
            notifyChanged()
        }

        fun setSize(widthPx: Int, heightPx: Int) {
            this.widthPx = widthPx
            this.heightPx = heightPx
            hasSize = true
            notifyChanged()
        }

        /**
         * Example: widthPx 1000, x range 5000 gives pxPerX 0.2 and deltaX 5 units per pixel. With
         * minY 100, maxY 500 and heightPx 400: steps = 5 / 1.25 = 4, so xyScale 4. scaledHeight is
         * 2000, displayMaxY 500, displayMinY 0, and yScale 400 / 500 = 0.8.
         */
        fun computeScale(
            minX: Double,
            maxX: Double,
            autoAdjust: Boolean
        ) {
            this.minX = minX
            this.maxX = maxX

            val rangeX = maxX - minX
            // The value is rounded through Float, so pxPerX carries float precision.
            pxPerX = (widthPx / rangeX).toFloat().toDouble()

            val deltaX = rangeX / widthPx

            // minY is kept as the shown bottom only while isFixedMin holds and minY is positive.
            // Otherwise isFixedMin is cleared, and the bottom is minY when negative (for example
            // −20), or else 0.
            displayMinY = if (isFixedMin && minY > 0.0) minY else {
                isFixedMin = false
                if (minY < 0.0) minY else min(0.0, minY)
            }

            // With a fixed minimum, labelInset pixels are taken from the plot height, matching the
            // inset in yToPx.
            val height = if (isFixedMin) (heightPx - avRes.labelInset()).toDouble() else heightPx.toDouble()

            val steps = deltaX / (maxY / height)
            scaleSteps = floor(steps).toInt()

            if (autoAdjust)
                xyScale = min(xyScaleMax, max(1.0, scaleSteps.toDouble()))

            val scaledHeight = deltaX * height
            displayMaxY = (scaledHeight / xyScale).toFloat().toDouble()

            // allow a scale below 1 if the elevation range does not fit
            if (autoAdjust && displayMaxY < maxY && xyScale == 1.0) {
                // Example: steps 0.47 gives 0.4. With steps 0.05, flooring gives 0, so the
                // unrounded 0.05 is used instead.
                xyScale = (floor(steps * 10.0) / 10.0).takeIf { it > 0.0 } ?: steps
                displayMaxY = (scaledHeight / xyScale).toFloat().toDouble()
            }

            // Pixels per elevation unit across the shown range, used by yToPx.
            yScale = height / (displayMaxY - displayMinY)

            dirty = true

            setSthChanged(true)
        }

    }


    /**
     * Shows a placeholder until the data set is loaded. After that it draws the chart, vertical
     * grid lines, visible markers, the current-elevation line and the x labels at the start, each
     * marker and the end.
     */
    override fun onDraw(canvas: Canvas) {
        if (isInEditMode) {
            canvas.drawLine(0f, height.toFloat(), width.toFloat(), 0f, areaPaint)
        }

        if (elevationDataSet == null || elevationDataSet?.isLoaded() == false)
            canvas.drawText(
                "[${context.getString(StringIds2.noData)}]",
                width / 2.0f,
                height / 2.0f,
                avRes.emptyPaint()
            )
        else {
            // Data can be loaded before setData or loadData has applied it.
            if (!ready) return

            super.onDraw(canvas)

            // vertical grid lines
            elevationDataSet?.gridDistances()?.let { grid ->
                if (grid.isNotEmpty()) {
                    val yAxisBottom = yToPx(0.0)
                    val yAxisTop = yToPx(viewport.displayMaxY)
                    for (dx in grid) {
                        val p = xToPx(dx)
                        avRes.drawGridLine(canvas, p, yAxisBottom, p, yAxisTop)
                    }
                }
            }

            // reset and draw the x axis label at the start
            labelShown = false
            // Drawn first, so marker and end labels that overlap it are the ones skipped.
            drawXLabel(canvas, viewport.minX)

            if (markers.isNotEmpty()) {
                val rightPx = xToPx(viewport.maxX)
                val leftPx = avRes.leftMargin()
                for (marker in markers) {
                    if (!marker.isVisible()) continue

                    val px = xToPx(marker.distance().toDouble())
                    val py = yToPx(marker.elevation().toDouble())

                    // A marker near the top gets its label placed below it so the label stays
                    // inside the view.
                    val vAlign = if (py <= marker.radius())
                        VAlign.BOTTOM
                    else VAlign.TOP

                    // Markers near the left or right plot edge get their label turned inward.
                    val hAlign = if (px <= avRes.leftMargin() + marker.radius())
                        HAlign.RIGHT
                    else if (px >= avRes.leftMargin() + viewport.widthPx - marker.radius())
                        HAlign.LEFT
                    else HAlign.CENTER

                    marker.label().apply {
                        setAlign(hAlign, vAlign)
                    }.also {
                        it.draw(canvas, px, py)
                    }

                    canvas.drawCircle(px, py, avRes.pointRadius(), avRes.axisPaint())

                    canvas.drawPoint(px, py, avRes.axisPaint())

                    // draw a line from the point to the x axis
                    val bottomPx = yToPx(viewport.displayMinY)
                    avRes.drawGridLine(
                        canvas,
                        px,
                        py - avRes.pointRadius(),
                        px,
                        bottomPx
                    )

                    // draw the horizontal lines left and right of the point
                    val left = px - avRes.pointRadius()
                    val right = px + avRes.pointRadius()

                    avRes.drawGridLine(canvas, leftPx, py, left, py)
                    avRes.drawGridLine(canvas, right, py, rightPx, py)

                    // draw the x axis label
                    drawXLabel(canvas, marker.distance().toDouble())
                }
            }

            currentElevation?.let { e ->
                val py = yToPx(e.toDouble())
                canvas.drawLine(avRes.leftMargin(), py, xToPx(viewport.maxX), py, linePaint)
                avRes.labelPaint().setTextAlign(Paint.Align.LEFT)
                canvas.drawText(currentLabel, avRes.leftMargin() + avRes.labelSpacing(), py - avRes.labelGap(), avRes.labelPaint())
            }

            // draw the current max. x axis label
            drawXLabel(canvas, viewport.maxX)
        }
    }

    /**
     * Zero sizes are ignored. The plot size passed to the viewport excludes all margins. If
     * samples were set, the data set is rebuilt from them.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == 0 || h == 0) return
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        viewport.setSize(
            (viewWidth - avRes.leftMargin() - avRes.rightMargin()).toInt(),
            (viewHeight - avRes.bottomMargin() - avRes.topMargin()).toInt()
        )

        dataList?.also {
            loadData(this@ElevationProfileView.callback)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.getActionMasked()) {
            MotionEvent.ACTION_DOWN -> {

            }

            MotionEvent.ACTION_MOVE -> {

            }
        }
        return super.onTouchEvent(event)
    }
}
