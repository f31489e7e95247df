package com.miberen.mapapp

import android.net.Uri
import androidx.lifecycle.ViewModel
import sensors.Waypoint
import java.io.File

/**
 * The waypoint a screen is editing, with the photo picked for it, kept across recreation.
 */
class WaypointEditViewModel : ViewModel() {

    /** The edited waypoint, null until [setSourcePoi] and after [clear]. */
    var wp: Waypoint? = null
        private set

    var photoUri: Uri? = null
    var photoFile: File? = null

    /** Whether a photo was picked since the waypoint was set. */
    var isPhotoUpdated = false
        private set

    fun setSourcePoi(source: Waypoint) {
        wp = source
        photoUri = null
        photoFile = null
        isPhotoUpdated = false
    }

    fun setIsPhotoUpdated(updated: Boolean) {
        isPhotoUpdated = updated
    }

    /** Forgets the waypoint and its photo. */
    fun clear() {
        wp = null
        photoUri = null
        photoFile = null
        isPhotoUpdated = false
    }
}
