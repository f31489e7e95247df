/*
 * Provides an overlay whose label comes from a string resource and whose drawing step does
 * nothing, so the map shows no overlay content.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.waypoints.MapOverlay
import res.AppStrings

/**
 * Just an empty overlay
 */
class BlankOverlay(ctx: Context) : CompositeValueView(ctx) {
    override fun getLabel(ctx: Context): String {
        return ctx.getString(AppStrings.blank_overlay)
    }

    /**
     * Ignores every argument and leaves the canvas unchanged.
     */
    override fun drawOverlay(
        c: Canvas,
        mapView: MapViewHolder,
        drawTarget: MapOverlay.DrawTarget,
        matrix: Matrix?
    ) {
        // nothing to do here...
    }
}
