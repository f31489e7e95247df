/*
 * Draws an arrow rotated by the device heading plus courseToDestination. The arrow is filled in
 * the accent color only while a target is active. setOrientation stores the negated azimuth and
 * swaps the source indicator icon when the orientation source changes. onSizeChanged must run
 * before onDraw, because it builds arrowPath and sizes the text. Without a target a "?" is drawn;
 * otherwise the distance is drawn through DistanceRenderer.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.ArrowShapes
import sensors.NetworkInfo2
import sensors.NetworkInfo2.OrientationSource
import theme.Colors
import theme.Dimens
import res.Drawables

/**
 * A view that displays an arrow pointing to a target plus
 * an optional distance label.
 */
class DirectionView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet?, registerSensorListener: Boolean = false) :
    SensorView(ctx, attrs, registerSensorListener), IClonableView {

    private var width = 0
    private var centerX = 0f
    private var height = 0
    private var centerY = 0f
    private var radius = 0f

    /**
     * This is only assigned in onSizeChanged; drawing before that would throw because the property
     * is uninitialized.
     */
    private lateinit var arrowPath: Path

    private var bearing = 0f

    private val accentColor = ContextCompat.getColor(ctx, Colors.accent)
    private val accentPaint = Paint().apply {
        color = accentColor
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = ctx.resources.getDimension(Dimens.smallGap)
    }
    private val arrowPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, Colors.arrowOutline)
        strokeWidth = ctx.resources.getDimension(Dimens.strokeWidth)
    }
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#ccffffff")
        textAlign = Paint.Align.CENTER
    }

    private val showDistance: Boolean = true

    private val distanceRenderer: DistanceRenderer = DistanceRenderer(context).apply {
        attrs?.let { readAttributes(it) }
    }

    private var sourceType: OrientationSource = OrientationSource.MAG_SENSOR

    override fun setOrientation(orientation: NetworkInfo2) {
        // The azimuth is negated so the arrow turns against the device heading. For example,
        // azimuth 30 and course 90 give a canvas rotation of 60 degrees.
        bearing = -orientation.azimuth

        // The icon is only touched when the source differs from the last one. Sources other than
        // the two handled still update sourceType but keep the current icon.
        if (orientation.source != sourceType) {
            when (orientation.source) {
                OrientationSource.MAG_SENSOR -> getSourceIndicatorView()?.setImageDrawable(ContextCompat.getDrawable(context, Drawables.magSensorIcon))
                OrientationSource.GPS_DELTA -> getSourceIndicatorView()?.setImageDrawable(ContextCompat.getDrawable(context, Drawables.gpsDeltaIcon))
                else -> {}
            }
            sourceType = orientation.source
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(bearing + courseToDestination, 0f, 0f)
        // The outline is always drawn, and the fill only with an active target, so an inactive
        // arrow appears hollow.
        if (hasActiveTarget) canvas.drawPath(arrowPath, accentPaint)
        canvas.drawPath(arrowPath, arrowPaint)

        canvas.restore()

        if (!hasActiveTarget)
            canvas.drawText("?", centerX, height * 0.6f, textPaint)
        else if (showDistance) distanceValue?.let { distanceRenderer.drawDistance(canvas, it, width, height) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w
        height = h

        centerX = w / 2.0f
        centerY = h / 2.0f
        // This is the smaller side, not half of it. For w=200 and h=100 the radius is 100, the
        // text size is 50 and the arrow size is 80.
        radius = w.coerceAtMost(h).toFloat()

        textPaint.textSize = radius * 0.5f

        arrowPath = ArrowShapes.createArrowPath(radius * 0.8f)
    }

    override fun copyFrom(other: View) {
        if (other is DirectionView) {
            registerSensorListener = other.registerSensorListener
            setActiveTarget(other.hasActiveTarget)
            // The course is only copied when the source has an active target; bearing is always
            // copied.
            if (other.hasActiveTarget)
                setCourseToDestination(other.courseToDestination)
            bearing = other.bearing
        }
    }
}
