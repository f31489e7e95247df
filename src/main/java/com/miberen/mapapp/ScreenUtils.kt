package com.miberen.mapapp

import android.content.Context

/**
 * Screen size checks for the map screen layout.
 */
object ScreenUtils {

    /**
     * True on screens whose smallest width is at least 600 dp (tablets), the size class the
     * sw600dp resource folders select.
     */
    @JvmStatic
    fun hasSW600dp(ctx: Context): Boolean {
        return ctx.resources.configuration.smallestScreenWidthDp >= 600
    }
}
