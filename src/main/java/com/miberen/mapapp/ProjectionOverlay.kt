/*
 * A FlatCompassDrawView that keeps a coordinate system library and an index. Its drawOverlay
 * leaves the canvas unchanged.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.waypoints.MapOverlay

class ProjectionOverlay(ctx: Context, private val projectionRegistry: CoordSystemLibrary, private var projectionIndex: Int)
    : FlatCompassDrawView(ctx) {

    override fun drawOverlay(c: Canvas, mapView: MapViewHolder, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
    }
}
