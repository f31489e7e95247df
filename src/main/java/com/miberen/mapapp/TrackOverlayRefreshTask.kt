/*
 * Clears the track overlay, marks it busy and shows a progress message. It then reads one segment
 * of the track and adds it when it has a bounding box.
 */
package com.miberen.mapapp

import layers.TrackOverlay
import sensors.BoundingBox
import theme.CommonStrings

/**
 * Shows a single track on the track overlay and returns its bounding box if requested.
 */
class TrackOverlayRefreshTask(private val activity: BaseMapActivity2, private val overlayManager: OverlayManager, private val trackId: Long, private val segmentIndex: Int, private val useTrackBounds: Boolean) {

    fun run(): BoundingBox? {
        var bbox: BoundingBox? = null
        activity.showProgressFragment(activity.getString(CommonStrings.progress_message))

        overlayManager.getOverlay(3).also {
            val trackOverlay = it as TrackOverlay
            trackOverlay.clearTracks()
            trackOverlay.setBusy(true)

            // When the track is missing or has no box, the overlay stays empty and null is
            // returned.
            activity.trackDatabase.getTrack(trackId, segmentIndex)?.also { track ->
                if (track.hasBoundingBox()) {
                    if (useTrackBounds) bbox = track.boundingBox

                    // Index 0 gives the same color that the multi-track loader uses for its first
                    // track.
                    val color = OverlayManager.getTrackColor(activity.preferences, activity.applicationContext, 0)

                    trackOverlay.addTrack(track, color)
                }
            }
        }

        return bbox
    }
}
