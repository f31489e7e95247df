package com.miberen.mapapp

import android.content.Context

/** The side length, in pixels, of the waypoint photo thumbnails (the dimension thumb_size). */
object ThumbnailSizeProvider {

    fun sizeFor(ctx: Context): Int = ctx.resources.getDimensionPixelSize(R.dimen.thumb_size)

    fun getThumbnailSize(ctx: Context): Int = sizeFor(ctx)

    fun getThumbSize(ctx: Context): Int = sizeFor(ctx)
}
