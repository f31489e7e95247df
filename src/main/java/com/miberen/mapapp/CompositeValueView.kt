package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.waypoints.MapOverlay

/**
 * A map overlay that is known by a label and draws itself in [drawOverlay]; the label is its name
 * in the overlay lists.
 */
abstract class CompositeValueView(ctx: Context) : MapOverlay() {

    init {
        attachContext(ctx.applicationContext)
    }

    abstract fun getLabel(ctx: Context): String

    abstract fun drawOverlay(c: Canvas, mapView: MapViewHolder, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?)

    override fun getName(ctx: Context): String = getLabel(ctx)

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: MapOverlay.DrawTarget, projection: Matrix?) {
        drawOverlay(canvas, mapView, which, projection)
    }
}
