package com.miberen.mapapp.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/** The outlines labels are drawn in on the map. */
object LabelDrawing {

    enum class Shape { Circle, RoundedRect, RectWithArrow }

    private val path = Path()

    /**
     * Fills (and strokes, if [stroke] is given) [shape] around [rect]. For [Shape.RectWithArrow] an
     * arrow of [arrowSize] points from the edge named by [arrowSide] (TOP or BOTTOM) to [arrowX].
     */
    fun drawShape(canvas: Canvas, shape: Shape, rect: RectF, radius: Float, arrowSize: Float, arrowSide: VAlign, arrowX: Float, fill: Paint, stroke: Paint?) {
        path.rewind()
        when (shape) {
            Shape.Circle -> path.addCircle(rect.centerX(), rect.centerY(), maxOf(rect.width(), rect.height()) / 2, Path.Direction.CW)
            Shape.RoundedRect -> path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            Shape.RectWithArrow -> {
                path.addRoundRect(rect, radius, radius, Path.Direction.CW)
                if (arrowSize > 0 && arrowSide != VAlign.CENTER) {
                    val minX = rect.left + radius + arrowSize
                    val maxX = rect.right - radius - arrowSize
                    val x = if (minX <= maxX) arrowX.coerceIn(minX, maxX) else rect.centerX()
                    val edge = if (arrowSide == VAlign.BOTTOM) rect.bottom else rect.top
                    val tip = if (arrowSide == VAlign.BOTTOM) edge + arrowSize else edge - arrowSize
                    val arrow = Path()
                    arrow.moveTo(x - arrowSize, edge)
                    arrow.lineTo(arrowX, tip)
                    arrow.lineTo(x + arrowSize, edge)
                    arrow.close()
                    path.op(arrow, Path.Op.UNION)
                }
            }
        }
        canvas.drawPath(path, fill)
        if (stroke != null) canvas.drawPath(path, stroke)
    }
}
