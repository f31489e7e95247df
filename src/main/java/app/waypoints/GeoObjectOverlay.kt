/*
 * Draws a set of vector geo objects loaded from a file as a map overlay, with a colour legend in
 * the lower-left corner, and handles tap hit tests and selection changes for those objects. On
 * each draw the reused drawState is filled with the map view's bounds, and every object's own draw
 * receives it together with one shared Path. Objects are layered as polygons, then points, routes,
 * tracks and placemarks, so later kinds paint over earlier ones. Separate visibility flags switch
 * each kind and the legend on or off. Hit testing and selection cover placemarks, polygons, points
 * and routes; tracks are neither hit-tested nor selected here.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import com.miberen.mapapp.LegendLabel
import com.miberen.mapapp.MapViewHolder
import com.miberen.mapapp.ShapeItem
import geodata.GeoObject
import geodata.GeoObjectSet
import geodata.GeoObjectStyles
import geodata.LabelFormatter
import res.AppStrings
import sensors.BoundingBox
import theme.Dimens
import java.io.File
import kotlin.math.max

class GeoObjectOverlay(ctx: Context) : MapOverlay() {

    private val fillPaint: Paint
    private val backgroundPaint: Paint
    private val strokePaint: Paint
    private val textPaint: Paint

    private val padding: Float

    /**
     * Reused on every draw to hold the visible bounds, so no bounds object is allocated per frame.
     */
    private val drawState = BoundingBox()

    private val path = Path()

    private val textBounds = Rect()

    /**
     * setShape replaces this set as a whole. An empty set makes draw, findObjectAt, deselectAll
     * and selectById return without doing anything.
     */
    var objects: GeoObjectSet = GeoObjectSet()

    var legendVisible: Boolean = true

    var placemarksVisible: Boolean = true

    var tracksVisible: Boolean = true

    var routesVisible: Boolean = true

    var polygonsVisible: Boolean = true

    var pointsVisible: Boolean = true

    private val lineGap: Float

    init {
        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        backgroundPaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#66ffffff")
            style = Paint.Style.FILL
        }
        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = Color.parseColor("#cc333333")
            strokeWidth = ctx.resources.getDimension(Dimens.strokeWidth)
        }
        textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#ff111111")
            textAlign = Paint.Align.LEFT
        }

        val res = ctx.resources
        padding = res.getDimension(Dimens.padding)
        // lineGap serves both as the legend text size and as the side length of each legend colour
        // square.
        lineGap = res.getDimension(Dimens.legendSymbolSize)
        textPaint.textSize = lineGap
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(AppStrings.geoObjectOverlayTitle)
    }

    /** Shows the vector file of [shape]. */
    fun setShape(shape: ShapeItem) {
        objects = GeoObjectSet(File(shape.path))
    }

    fun refreshObjects() {
        // Refreshes whichever set is current, holding that set's monitor while it refreshes.
        synchronized(objects) {
            objects.refresh()
        }
    }

    override fun draw(canvas: Canvas, mapView: MapViewHolder, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        if (objects.isEmpty) return

        mapView.fillBounds(drawState)
        // The bounds are clamped once, before any object draws, so every object receives the same
        // clamped box.
        drawState.clampToWorld()

        if (polygonsVisible) {
            for (poly in objects.polygons) {
                poly.draw(canvas, mapView, drawState, path)
            }
        }

        if (pointsVisible) {
            for (geoPoint in objects.points) {
                geoPoint.draw(canvas, mapView, drawState, path)
            }
        }

        if (routesVisible) {
            for (rt in objects.routes) {
                rt.draw(canvas, mapView, drawState, path)
            }
        }

        if (tracksVisible) {
            for (t in objects.tracks) {
                t.draw(canvas, mapView, drawState, path)
            }
        }

        if (placemarksVisible) {
            for (pm in objects.placemarks) {
                pm.draw(canvas, mapView, drawState, path)
            }
        }

        if (legendVisible) {
            drawLegend(canvas, mapView)
        }
    }

    private fun drawLegend(canvas: Canvas, mapView: MapViewHolder) {
        val legend = objects.legend
        if (legend.isNullOrEmpty()) return

        legend?.let { leg ->
            val yBase = (mapView as View).height.toFloat()
            val count = leg.size
            val delta = textPaint.textSize * 1.5f
            // With 3 entries and text size 20, delta is 30. The first baseline sits 90 pixels plus
            // padding above the view bottom, and each later entry moves 30 pixels down, so the
            // last baseline ends 30 plus padding above the bottom.
            var y = yBase - padding - (delta * count)

            //Build background box
            val keys = leg.keys
            val keysArray = keys.toTypedArray()

            // calculate box width
            val rectF = RectF()
            var outerWidth = 0
            for (key in keysArray) {
                textPaint.getTextBounds(key, 0, key.length, textBounds)
                outerWidth = max(outerWidth, textBounds.width())
            }
            // The width is measured on the raw keys. With padding 8, lineGap 20 and a widest key
            // of 100 it is 152, so the box spans x 8 to 160, the square spans 16 to 36, and the
            // text spans 44 to 144.
            val boxWidth = outerWidth + padding * 3 + lineGap

            rectF.set(0f, 0f, boxWidth, delta * count + padding * 2)
            // The height is count rows of delta plus two paddings. Shifting the box up by two
            // paddings from the first baseline keeps its top above the first row's text, which
            // sits above its baseline.
            rectF.offset(padding, y - padding * 2)
            canvas.drawRect(rectF, backgroundPaint)

            //Draw legend
            val symRectF = RectF()
            for (label in keysArray) {
                val text = LegendLabel.fromKey(label)
                // Each square is lineGap wide and centred on the baseline. It is then moved right
                // by two paddings and up by 0.3 of the text size, so it lines up with the body of
                // the text rather than its baseline.
                symRectF.set(0f, -lineGap / 2f, lineGap, lineGap / 2f)
                symRectF.offset(padding * 2, y)
                symRectF.offset(0f, -textPaint.textSize * 0.3f)

                // The !! holds because label comes from the legend's own key set.
                fillPaint.color = leg[label]!!
                canvas.drawRect(symRectF, fillPaint)
                canvas.drawRect(symRectF, strokePaint)
                canvas.drawText(text, lineGap + padding * 3, y, textPaint)

                y += delta
            }
        }
    }

    /**
     * Returns the first visible, selectable object whose hitTest accepts the point, checking
     * placemarks, then polygons, points and routes. A placemark lying over a polygon therefore
     * wins. Returns null if nothing matches.
     */
    fun findObjectAt(x: Float, y: Float): MapHit? {
        if (objects.isEmpty) return null

        for (placemark in objects.placemarks) {
            if (placemark.isVisible && placemark.isSelectable && placemark.hitTest(x, y)) {
                return ObjectHit(placemark).apply {
                    position = placemark.position
                }
            }
        }

        for (poly in objects.polygons) {
            if (poly.isVisible && poly.isSelectable && poly.hitTest(x, y)) {
                return ObjectHit(poly).apply {
                    position = poly.position
                }
            }
        }

        for (point in objects.points) {
            if (point.isVisible && point.isSelectable && point.hitTest(x, y)) {
                return ObjectHit(point).apply {
                    position = point.position
                }
            }
        }

        for (route in objects.routes) {
            if (route.isVisible && route.isSelectable && route.hitTest(x, y)) {
                return ObjectHit(route).apply {
                    position = route.position
                }
            }
        }

        return null
    }

    fun deselectAll() {
        if (!objects.isEmpty) {
            for (placemark in objects.placemarks) {
                placemark.isSelected = false
            }
            for (route in objects.routes) {
                route.isSelected = false
            }
            for (poly in objects.polygons) {
                poly.isSelected = false
            }
            for (point in objects.points) {
                point.isSelected = false
            }
        }
    }

    /**
     * Selects every placemark, route, polygon and point whose id equals id and clears all the
     * others. An id found nowhere deselects everything, and equal ids in different kinds are all
     * selected.
     */
    fun selectById(id: Long) {
        if (objects.isEmpty) return

        for (placemark in objects.placemarks) {
            placemark.isSelected = placemark.id == id
        }
        for (route in objects.routes) {
            route.isSelected = route.id == id
        }
        for (poly in objects.polygons) {
            poly.isSelected = poly.id == id
        }
        for (point in objects.points) {
            point.isSelected = point.id == id
        }
    }

    /**
     * The label is the object's value when set. Otherwise it is the tag whose trimmed, lowercased
     * key is "name", and when several keys match, the last one iterated wins. With no name,
     * getLabel formats the style instead.
     */
    class ObjectHit(gdObject: GeoObject) : MapHit(gdObject.id, GeoObjectStyles.styleOf(gdObject)) {
        private val name: String?
        private val description: String?

        init {
            var n: String? = null
            val value = gdObject.value
            if (value != null) {
                n = value
            } else {
                val tags = gdObject.tags
                if (null != tags && tags.isNotEmpty()) {
                    for (key in tags.keys) {
                        val k = key.trim().lowercase()
                        when (k) {
                            "name" -> n = tags[key]
                            else -> {}
                        }
                    }
                }
            }
            name = n
            description = gdObject.description ?: gdObject.description
        }

        override fun getLabel(ctx: Context): String? {
            return name ?: LabelFormatter.format(ctx, style)
        }
    }
}
