package com.miberen.mapapp

import android.graphics.Bitmap

/**
 * Wrapper for a tile-bitmap including some meta-data.
 */
data class BitmapTile(val status: BitmapTile.Status, override val bitmap: Bitmap? = null) : BitmapResult {

    /**
     * The status the tile process was in.
     */
    enum class Status {
        Ok,
        Error_Retrieve,
        Error_LoadBitmap,
        Error_LoadFromCache
    }

    constructor(bmp: Bitmap) : this(Status.Ok, bmp)

    /**
     * This is declared outside the primary constructor, so it is not part of equals, hashCode or
     * copy. It stays -1 until set.
     */
    var order: Int = -1

    /**
     * Release the bitmap associated with this tile.
     */
    fun recycle() {
        this.bitmap?.also {
            // Repeated calls leave an already recycled bitmap untouched.
            if (it.isRecycled.not()) it.recycle()
        }
    }
}
