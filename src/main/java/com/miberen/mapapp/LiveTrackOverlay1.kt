/*
 * Collects each fix that counts as movement into a list of point and speed, and on every draw
 * turns each pair of consecutive fixes into a screen segment. Adding, counting, clearing and
 * drawing all lock that list, so a fix that arrives during a draw waits until the draw ends.
 * setColor changes only the casing, because the inner line takes its colour per segment.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.waypoints.MapOverlay
import sensors.GeoPoint
import sensors.NetworkInfo2
import sensors.ScreenPoint

/**
 * The live track as a coloured line: each stretch between two fixes coloured by the speed
 * driven there (red when standing, through yellow, to green at [FAST] m/s and above), over a
 * casing in the track colour; the start icon at the first fix.
 */
class LiveTrackOverlay1(ctx: Context, lineColor: Int, density: Float, private val startIcon: MapIconProvider.IconEntry) : LocationTrackerBase(ctx) {

    private class Fix(val point: GeoPoint, val speed: Float)

    private val icons = MapIconProvider(ctx)
    private val fixes = ArrayList<Fix>()
    private var showStartIcon = true
    private val casing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor
        style = Paint.Style.STROKE
        strokeWidth = 6 * density
        strokeCap = Paint.Cap.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Scratch points reused for every segment so that drawing allocates nothing; their values mean
     * something only inside draw.
     */
    private val a = ScreenPoint()
    private val b = ScreenPoint()

    override fun onLocationUpdate(loc: Location, networkInfo: NetworkInfo2?, moved: Boolean) {
        if (!moved) return
        synchronized(fixes) {
            // A fix without a speed is stored as 0 m/s and so draws red.
            fixes.add(Fix(GeoPoint.fromLocation(loc), if (loc.hasSpeed()) loc.speed else 0f))
        }
    }

    override fun onStatusChange(status: Int) {
        isActive = status != 0
    }

    override fun onAccuracyChange(accuracy: Float) {
        // the coloured line shows speed, not accuracy
    }

    override fun setColor(color: Int) {
        casing.color = color
    }

    override fun setLineWidth(width: Float) {
        // Keeps the casing's extra width. With density 1 the widths start at 6 and 4, a border of
        // 2, so setLineWidth(8) gives a line of 8 over a casing of 10.
        val border = casing.strokeWidth - line.strokeWidth
        line.strokeWidth = width
        casing.strokeWidth = width + border
    }

    override fun setShowStartIcon(show: Boolean) {
        showStartIcon = show
    }

    fun pointCount() = synchronized(fixes) { fixes.size }

    override fun release() {
        synchronized(fixes) { fixes.clear() }
        super.release()
    }

    override fun drawStylePreview(canvas: Canvas) {
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        val steps = 4
        for (i in 0 until steps) {
            // Four samples from 0 to FAST (0, about 3.3, about 6.7 and 10 m/s), drawn as four
            // equal parts of a horizontal line through the middle.
            line.color = speedColor(FAST * i / (steps - 1))
            canvas.drawLine(w * i / steps, h / 2, w * (i + 1) / steps, h / 2, line)
        }
    }

    override fun draw(canvas: Canvas, mapView: MapViewHolder, drawTarget: MapOverlay.DrawTarget, sourceToScreen: Matrix?) {
        if (!isVisible) return
        synchronized(fixes) {
            if (fixes.isEmpty()) return
            // Each segment takes the speed of its later fix, and the casing is drawn first so the
            // coloured line lies on top. With a single fix no segment is drawn, only the start
            // icon.
            for (i in 1 until fixes.size) {
                transform(mapView, fixes[i - 1].point, sourceToScreen, a)
                transform(mapView, fixes[i].point, sourceToScreen, b)
                canvas.drawLine(a.x, a.y, b.x, b.y, casing)
                line.color = speedColor(fixes[i].speed)
                canvas.drawLine(a.x, a.y, b.x, b.y, line)
            }
            if (showStartIcon) {
                transform(mapView, fixes[0].point, sourceToScreen, a)
                icons.draw(canvas, startIcon, a.x, a.y)
            }
        }
    }

    companion object {
        const val FAST = 10f

        /** Red at 0 m/s, yellow at half of [FAST], green from [FAST] on. */
        fun speedColor(speed: Float): Int {
            // Speed is scaled and clamped to 0..1, so negative speeds draw red. At 2.5 m/s f is
            // 0.25, giving rgb(255, 127, 0); at 7.5 m/s f is 0.75, giving rgb(127, 255, 0).
            val f = (speed / FAST).coerceIn(0f, 1f)
            return if (f < 0.5f) Color.rgb(255, (510 * f).toInt(), 0) else Color.rgb((510 * (1 - f)).toInt(), 255, 0)
        }
    }
}
