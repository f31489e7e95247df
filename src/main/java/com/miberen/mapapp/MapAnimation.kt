package com.miberen.mapapp

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator

/** A part of a [MapLayerGroup]: gets the map view it works on, then the time of each frame. */
interface GroupedMapLayer {

    fun attachMapView(mapView: ScreenTileMapView2)

    /** A frame at [ts] (ms, uptime). */
    fun onUpdate(ts: Long)
}

/**
 * Moves a map view from [startValue] to [endValue] in [duration] ms: [animateFrame] gets the time
 * since the first frame, eased by [interpolator] where the animation applies it.
 */
abstract class MapAnimation(val duration: Long, val startValue: Any, val endValue: Any) : GroupedMapLayer {

    var mapView: ScreenTileMapView2? = null
        private set

    val interpolator: Interpolator = AccelerateDecelerateInterpolator()

    val durationAsFloat: Float get() = duration.toFloat()

    private var startTs = -1L

    override fun attachMapView(mapView: ScreenTileMapView2) {
        this.mapView = mapView
        startTs = -1L
    }

    override fun onUpdate(ts: Long) {
        if (startTs < 0) startTs = ts
        animateFrame(ts - startTs)
    }

    abstract fun animateFrame(elapsed: Long)
}

/** Moves the map centre from [from] to [to]; the last frame lands on [to]. */
class CenterAnimation(duration: Long, from: sensors.GeoPoint, to: sensors.GeoPoint) : MapAnimation(duration, from, to) {

    override fun animateFrame(elapsed: Long) {
        val mv = mapView ?: return
        val from = startValue as sensors.GeoPoint
        val to = endValue as sensors.GeoPoint
        val f = if (elapsed >= duration) 1f else interpolator.getInterpolation(elapsed / durationAsFloat)
        mv.centerOn(from.latitude + (to.latitude - from.latitude) * f, from.longitude + (to.longitude - from.longitude) * f)
    }
}
