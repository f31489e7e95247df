package com.miberen.mapapp

import android.content.Context
import android.content.res.Configuration

/**
 * The screen facts the map controls are laid out by, read once from the context.
 */
class MapScreenConfig(ctx: Context) {

    val isTablet: Boolean = ScreenUtils.hasSW600dp(ctx)

    val isLandscape: Boolean =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val density: Float = ctx.resources.displayMetrics.density
}
