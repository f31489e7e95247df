/*
 * Events a map view reports to its host: attachment, taps, raw motion, scrolling, zoom, overzoom,
 * heading and projection changes; the tap and scroll handlers return a Boolean.
 */
package com.miberen.mapapp

import android.view.MotionEvent
import geo.Projection

interface TileMapViewCallback {

    fun onViewAttached(view: MapViewHolder)

    fun onDoubleTap(e: MotionEvent): Boolean

    fun onSingleTapConfirmed(e: MotionEvent): Boolean

    fun onMotionEvent(event: MotionEvent)

    fun onScroll(x: Float, y: Float): Boolean

    fun onZoomLevelChanged(newZoomLevel: Int)

    fun onOverzoomChanged(overzoomFactor: Float)

    fun onHeadingChanged(heading: Float)

    fun onProjectionChanged(newProjection: Projection)
}
