package com.miberen.mapapp

import android.graphics.Bitmap

/**
 * The result of a tile lookup: the tile's bitmap, if there is one.
 */
interface BitmapResult {
    val bitmap: Bitmap?
}
