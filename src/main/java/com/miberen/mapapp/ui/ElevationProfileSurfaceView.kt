/*
 * Draws an elevation profile along the straight line between two geographic points on a
 * SurfaceView, using a background thread. surfaceCreated makes a new RenderThread, and
 * surfaceChanged records the surface size, marks the thread running and starts it the first time.
 * The thread samples altitudes at even steps along the line's bearing, reading them from the SRTM
 * file set in srtmFileCache. It turns the samples into a line path and a filled area below it, and
 * redraws them in a loop. surfaceDestroyed stops and joins the thread before clearing the
 * elevation reader, which the thread uses.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.DimenIds
import app.geo.DistanceCalculator
import model.ElevationReader
import app.geo.GeoMath
import app.geo.Logger
import app.geo.lineToPoint
import app.geo.moveToPoint
import sensors.GeoPoint
import sensors.LocationPair
import sensors.ScreenPoint
import theme.Colors
import java.io.File

/**
 * Shows an elevation profile for a given path segment.
 */
class ElevationProfileSurfaceView constructor(
        context: Context,
        attrs: AttributeSet?
) :
    SurfaceView(context, attrs), SurfaceHolder.Callback {

    private val appContext: Context = context.applicationContext

    private val elevationReader = ElevationReader()
    private val distanceCalculator = DistanceCalculator()
    private val pointInterpolator = GeoMath.Projection()

    /**
     * A fresh thread is made on each surfaceCreated, since a Thread cannot be started twice.
     */
    private var renderThread: RenderThread? = null
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var halfWidth = 0f
    private var halfHeight = 0f

    var profileSegment: LocationPair? = null
    /**
     * This must be set before a non-null profileSegment is drawn, because buildPath dereferences
     * it with !!.
     */
    var srtmFileCache: File? = null

    init {
        holder.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        viewWidth = width.toFloat()
        viewHeight = height.toFloat()
        halfWidth = viewWidth / 2f
        halfHeight = viewHeight / 2f

        renderThread?.activate()
        // running is set before start so that the loop in run does not exit at once. Later surface
        // changes only reactivate the thread that is already started.
        if (renderThread?.state == Thread.State.NEW) renderThread?.start()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        renderThread = RenderThread(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // retry until the render thread has been joined
        while (true) {
            try {
                // join waits for the loop to notice running is false; if the wait is interrupted,
                // the loop tries again rather than leaving the thread alive.
                renderThread?.running = false
                renderThread?.join()

                // The reader is cleared only after the join, so the render thread cannot be using
                // it at that point.
                elevationReader.clear()
                return
            } catch (e: InterruptedException) {
                Logger.report(e)
            }
        }
    }

    private inner class RenderThread(private val holder: SurfaceHolder) : Thread() {

        @Volatile
        var running: Boolean = false


        private var totalDistance = 0.0
        /**
         * Altitudes are scaled against this fixed 200. With viewHeight 400, altitude 50 maps to y
         * = 300, and altitudes above 200 land above the top edge.
         */
        private var maxAltitude = 200.0

        private var cachedSegment: LocationPair? = null

        private val linePaint = Paint().apply {
            strokeWidth = resources.getDimension(DimenIds.profileStrokeWidth)
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(appContext, Colors.profileLine)
        }

        private val fillPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#33126f00")
        }
        private val profilePath = Path()
        private val fillPath = Path()

        /** Reuse */
        private val samplePoint = GeoPoint()
        /** Reuse */
        private val pt = ScreenPoint()

        /**
         * Maps the distance/altitude values to a point on screen.
         *
         * @param d The distance.
         * @param a The altitude.
         * @param retPt [ScreenPoint] that will get the x,y values set.
         */
        private fun mapToPixel(d: Double, a: Double, retPt: ScreenPoint) {
            // The x position is the fraction of the distance across the width; a zero-length
            // segment puts every point at x = 0.
            retPt.x = if (totalDistance > 0.0) (d / totalDistance * viewWidth).toFloat() else 0f
            retPt.y = viewHeight - (a / maxAltitude * viewHeight).toFloat()
        }

        private fun buildPath() {
            val curCachedSegment = cachedSegment
            val segment = profileSegment
            // Paths are rebuilt only when the segment differs from the copy saved after the last
            // build.
            if (curCachedSegment != null && curCachedSegment == segment) {
                return
            }

            fillPath.reset()

            profilePath.reset()

            if (segment != null) {

                // The fill begins at the bottom-left corner, follows the profile and closes along
                // the bottom edge, which shades the area under the curve.
                fillPath.moveTo(0f, viewHeight)

                val g1 = segment.start
                val g2 = segment.end
                totalDistance = distanceCalculator.distance(g1, g2)
                val bearing = distanceCalculator.bearing(g1, g2)
                var d = 0.0
                // Samples fall every fiftieth of the distance. The loop bound reaches one step
                // past the end, so rounding cannot drop the final sample.
                val inc = totalDistance / 50.0
                var firstPoint = true
                while (d <= totalDistance + inc) {
                    pointInterpolator.project(g1.latitude, g1.longitude, d, bearing, samplePoint)
                    // Each sample is projected from the start point along the bearing before its
                    // altitude is read from the file.
                    val a = elevationReader.altitudeAt(srtmFileCache!!, samplePoint)
                    mapToPixel(d, a, pt)
                    if (firstPoint) {
                        profilePath.moveToPoint(pt)
                        firstPoint = false
                    }
                    else {
                        profilePath.lineToPoint(pt)
                    }
                    fillPath.lineToPoint(pt)
                    d += inc
                    // A zero distance makes the step zero, so the loop stops after one sample
                    // instead of running forever.
                    if (inc <= 0.0) break
                }
                fillPath.lineTo(viewWidth, viewHeight)
                fillPath.close()

                // The copy is kept in the thread's own LocationPair, filled with copyFrom, rather
                // than by holding the caller's reference.
                if (cachedSegment == null) {
                    cachedSegment = LocationPair()
                }
                cachedSegment!!.copyFrom(segment)
            }
            else {
                profilePath.moveTo(0f, halfHeight)
                profilePath.lineTo(viewWidth, halfHeight)
            }
        }

        override fun run() {
            while (running) {
                if (holder.surface.isValid) {
                    buildPath()
                    val canvas: Canvas?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and above, the canvas comes from lockHardwareCanvas.
                        canvas = holder.lockHardwareCanvas()
                    }
                    else {
                        canvas = holder.lockCanvas()
                    }
                    if (canvas != null) {
                        // Each frame starts by painting the whole surface black with alpha 153,
                        // then draws the fill and then the line.
                        canvas.drawARGB(153, 0, 0, 0)
                        canvas.drawPath(fillPath, fillPaint)
                        canvas.drawPath(profilePath, linePaint)
                        holder.unlockCanvasAndPost(canvas)
                    }
                }
            }
        }

        fun activate() {
            running = true
        }
    }
}
