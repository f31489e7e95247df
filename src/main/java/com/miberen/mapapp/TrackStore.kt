package com.miberen.mapapp

/**
 * A store of tracks or routes that tells listeners about changes.
 */
interface TrackStore {
    fun addListener(listener: TrackChangeListener)

    fun removeListener(listener: TrackChangeListener): Boolean
}
