package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import sensors.GeoPoint
import kotlin.math.max

/**
 * Draws the small picture of a measurement: its points fitted into a square, joined by a line
 * (and, for a closed [Style], the area they enclose filled), each point marked by a dot.
 */
object ThumbnailRenderer {

    /**
     * How a picture is drawn: the area's [fillPaint] (used when [closed] and there are three points
     * or more), the line and the point colours; a background paint is drawn along the line under it,
     * an outline paint around the picture's border.
     */
    class Style(val fillPaint: Paint, val closed: Boolean, val lineColor: Int, val pointColor: Int) {
        private var background: Paint? = null
        private var outline: Paint? = null

        fun setBackgroundPaint(paint: Paint) {
            background = paint
        }

        fun setOutlinePaint(paint: Paint) {
            outline = paint
        }

        internal fun backgroundPaint(): Paint? = background

        internal fun outlinePaint(): Paint? = outline
    }

    /** The points fitted into a square of [size] pixels, [margin] pixels in from each side, north up: their x and y on it. */
    internal fun fit(points: List<GeoPoint>, size: Int, margin: Float): Pair<List<Float>, List<Float>> {
        val minLat = points.minOf { it.latitude }
        val maxLat = points.maxOf { it.latitude }
        val minLon = points.minOf { it.longitude }
        val maxLon = points.maxOf { it.longitude }
        val scale = (size - 2 * margin) / max(max(maxLat - minLat, maxLon - minLon), 1e-9).toFloat()
        return points.map { margin + ((it.longitude - minLon) * scale).toFloat() } to
                points.map { size - margin - ((it.latitude - minLat) * scale).toFloat() }
    }

    /** The line through the points [fit] gave. */
    internal fun pathOf(xs: List<Float>, ys: List<Float>): Path = Path().apply {
        for (i in xs.indices) if (i == 0) moveTo(xs[i], ys[i]) else lineTo(xs[i], ys[i])
    }

    fun render(points: List<GeoPoint>, size: Int, style: Style): Bitmap {
        val (xs, ys) = fit(points, size, size * 0.15f)
        val path = pathOf(xs, ys)
        val closed = style.closed && points.size > 2
        if (closed) path.close()

        val bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        val lineWidth = max(2f, size / 24f)
        if (closed) canvas.drawPath(path, style.fillPaint)
        style.backgroundPaint()?.let { bg ->
            canvas.drawPath(path, Paint(bg).apply { this.style = Paint.Style.STROKE; strokeWidth = max(bg.strokeWidth, 2 * lineWidth) })
        }
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = lineWidth
            color = style.lineColor
        })
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.pointColor }
        for (i in points.indices) canvas.drawCircle(xs[i], ys[i], lineWidth, dot)
        style.outlinePaint()?.let { o ->
            val inset = o.strokeWidth / 2
            canvas.drawRect(inset, inset, size - inset, size - inset, Paint(o).apply { this.style = Paint.Style.STROKE })
        }
        return bm
    }
}
