package com.miberen.mapapp

import android.location.Location
import app.routes.RouteStore
import app.routes.TrackViewModel
import navigation.NavigableRoute
import sensors.RouteResponse

/*
 * The binder's calls that start a recording. They open the track store (tracks.db) the recording
 * writes into, so they stand apart from TrackingService.kt.
 */

/** The recording track of the track store. */
private class TrackDbRecording(private val store: TrackViewModel) : TrackingService.RecordingStore {
    override fun recordPoint(location: Location) {
        store.recordPoint(location, location.speed, location.bearing, null)
    }

    override fun endSegment() {
        store.markTrackSegmentEnd()
    }

    override fun discard() {
        store.deleteTrack(TrackingService.RECORDING_TRACK_ID)
    }
}

/** Starts recording a track, or resumes the paused recording. */
fun TrackingService.TrackingBinder.startTracking() {
    service.startRecording(TrackDbRecording(TrackViewModel.getOrCreate(service)))
}

fun TrackingService.TrackingBinder.start() = startTracking()

/** Records a track along the given stored route: the recording starts and the route is navigated; false without that route. */
fun TrackingService.TrackingBinder.recordTrack(routeId: Long): Boolean {
    val store = RouteStore.getInstance(service)
    val info = store.getRoute(routeId) ?: return false
    startTracking()
    startNavigation(NavigableRoute.create(RouteResponse(info, store.getPoints(routeId).orEmpty(), store.getContour(routeId))))
    return true
}

fun TrackingService.TrackingBinder.startTrack(routeId: Long) {
    recordTrack(routeId)
}
