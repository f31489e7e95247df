/*
 * Fills the track overlay with a set of tracks and can merge their bounding boxes into one. The
 * overlay is cleared and marked busy first. Then each track that has a bounding box is added with
 * its drawing segments and a color picked by its position in trackIds.
 */
package com.miberen.mapapp

import layers.TrackOverlay
import app.geo.Logger
import sensors.BoundingBox

class BoundingBoxTrackLoader(private val overlayManager: OverlayManager, private val trackIds: LongArray, private val activity: BaseMapActivity2, private val computeBounds: Boolean) {

    fun run(): BoundingBox? {
        var bbox: BoundingBox? = null
        overlayManager.getOverlay(3).also {
            val trackOverlay = it as TrackOverlay
            trackOverlay.clearTracks()
            trackOverlay.setBusy(true)

            // The index comes from trackIds, so a skipped track still uses up a color slot. For
            // example, if the second track has no box, the third one is still drawn with color 2.
            trackIds.forEachIndexed { index, trackId ->
                activity.trackDatabase.getTrack(trackId)?.also { track ->
                    if (track.hasBoundingBox()) {
                        // If no segment data is stored yet, the loader tries to create it and
                        // reads it again. If that fails, the track is added with null segments.
                        val trackWithSegments = activity.trackDatabase.getTrackWithSegments(trackId) ?: if (activity.trackDatabase.createFastDrawData(trackId)) activity.trackDatabase.getTrackWithSegments(trackId) else null
                        if (computeBounds) {
                            val startTime = System.currentTimeMillis()
                            // The box from the segment data is preferred, and the track's own box
                            // is used when that data is missing.
                            val trackBBox = trackWithSegments?.boundingBox ?: track.boundingBox
                            // The first box found becomes the accumulator itself, and every later
                            // box is passed to its extendWith.
                            if (bbox == null) bbox = trackBBox
                            else bbox!!.extendWith(trackBBox)

                            Logger.log("bbox took ${System.currentTimeMillis() - startTime}")
                        }
                        val color = OverlayManager.getTrackColor(activity.preferences, activity.applicationContext, index)
                        trackOverlay.addTrackSegments(track, color, trackWithSegments)
                    }
                }
            }
        }

        // Null when computeBounds is false or no track has a bounding box.
        return bbox
    }
}
