package com.miberen.mapapp

/**
 * Gives the map view its tile bitmaps.
 */
interface MapTileProvider {
    /** Stops (true) the pending tile loads. */
    fun setSuspended(suspended: Boolean = true)
}
