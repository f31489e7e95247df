/*
 * Draws a dashed line from the current location to a target, the target's icon at its screen
 * position, and optionally a translucent rounded bubble with the distance, placed along the line
 * near the current location. draw returns early until both setTarget and updateLocation have been
 * called. The distance text and its padded bounds are computed only in updateLocation, so a target
 * set later gets its label on the next location update.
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
import android.location.Location
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewHolder
import com.miberen.mapapp.ui.ArrowShapes
import sensors.ScreenPoint
import sensors.Vector2D
import theme.Dimens
import util.ColorTools
import app.geo.MeasureValue
import app.geo.UnitConverter

class TargetDistanceOverlay(
    ctx: Context,
    private val targetMapIcon: MapIconProvider.IconEntry,
    color: Int,
    textSize: Float,
    private val showDistance: Boolean
) : MapOverlay() {

    private val linePaint: Paint
    private val textPaint: Paint
    private val bubblePaint: Paint

    private var location: Location? = null
    private var target: Location? = null
    private var distanceText: String? = null

    private val iconRenderer: MapIconProvider

    private val targetScreen = ScreenPoint()
    private val locationScreen = ScreenPoint()
    private val clipStart = ScreenPoint()
    private val clipEnd = ScreenPoint()

    private val textBounds = Rect()
    private val bubbleRect = RectF()
    private val appContext = ctx.applicationContext

    private val distanceFormatter = MeasureValue()

    private val offsetVector = Vector2D()
    private val targetVector = Vector2D()

    private val linePath = Path()

    private val cornerRadius: Float
    private val minLabelLength: Float

    init {
        linePaint = Paint().apply {
            strokeWidth = ctx.resources.getDimension(Dimens.strokeWidth)
            this.color = color
            isAntiAlias = true
        }

        textPaint = Paint().apply {
            this.color = Color.WHITE
            this.textSize = textSize
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        bubblePaint = Paint().apply {
            this.color = ColorTools.shade(color)
            isAntiAlias = true
            // An alpha of 153 out of 255 makes the bubble partly see-through.
            alpha = 153
        }

        iconRenderer = MapIconProvider(ctx)

        val res = ctx.resources
        cornerRadius = res.getDimension(Dimens.cornerRadius)
        minLabelLength = res.getDimension(Dimens.labelOffset)

        val lineDash = res.getDimension(Dimens.dashLength)
        linePaint.pathEffect = ArrowShapes.dashEffect(lineDash)

        clipMargin = 400f
    }

    fun setTarget(target: Location, label: String) {
        this.target = target
    }

    fun updateLocation(loc: Location) {
        location = loc
        if (showDistance && target != null) {
            val dst = loc.distanceTo(target!!).toDouble()
            distanceText = UnitConverter.formatDistanceAuto(dst, distanceFormatter).format(appContext)
            textPaint.getTextBounds(distanceText, 0, distanceText!!.length, textBounds)
            // A negative inset grows the bounds by cornerRadius on every side; text bounds of
            // 60x20 with radius 6 become 72x32, and draw uses that as the bubble size.
            textBounds.inset(-cornerRadius.toInt(), -cornerRadius.toInt())
        }
    }

    override fun draw(canvas: Canvas, mapView: MapViewHolder, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        val loc = location
        val tgt = target
        if (null == loc || null == tgt) return

        // When clipSegment returns true, the clipped endpoints it wrote into clipStart and clipEnd
        // are drawn as one dashed segment. When it returns false, the icon and label are skipped
        // as well.
        if (mapView.clipSegment(
                loc.latitude,
                loc.longitude,
                tgt.latitude,
                tgt.longitude,
                clipStart,
                clipEnd, true
            )
        ) {
            linePath.reset()
            linePath.moveTo(clipStart.x, clipStart.y)
            linePath.lineTo(clipEnd.x, clipEnd.y)
            canvas.drawPath(linePath, linePaint)

            if (null == location || null == target) return

            // The icon and label need the unclipped screen positions, so both locations are
            // projected again, apart from the clipped ends.
            mapView.toScreen(location!!, locationScreen)
            mapView.toScreen(target!!, targetScreen)

            // target
            iconRenderer.draw(canvas, targetMapIcon, targetScreen.x, targetScreen.y)

            // distance
            if (showDistance && distanceText != null) {
                offsetVector.set(locationScreen.x, locationScreen.y)
                targetVector.set(targetScreen.x, targetScreen.y)
                targetVector.subtract(offsetVector)
                // The label appears only when the on-screen line is longer than twice
                // minLabelLength. With minLabelLength 40, a 100-pixel vector is scaled to 40,
                // putting the bubble centre 40 pixels from the location toward the target; an
                // 80-pixel line gets no label.
                if (targetVector.length() > (2 * minLabelLength)) {
                    targetVector.normalized().scale(minLabelLength)
                    val x = (locationScreen.x + targetVector.x).toFloat()
                    val y = (locationScreen.y + targetVector.y).toFloat()

                    val bubbleHalfWidth = textBounds.width() / 2f
                    val bubbleHalfHeight = textBounds.height() / 2f
                    bubbleRect.set(x - bubbleHalfWidth, y - bubbleHalfHeight, x + bubbleHalfWidth, y + bubbleHalfHeight)

                    canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, bubblePaint)
                    // The centred text's baseline is moved down by half the text size and up by
                    // half the corner radius, so it sits near the middle of the bubble.
                    canvas.drawText(distanceText!!, x, y - cornerRadius / 2f + textPaint.textSize / 2f, textPaint)
                }
            }
        }
    }
}
