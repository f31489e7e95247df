package com.miberen.mapapp

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import java.nio.file.Files

/** The offline map view the overlay tests draw on: a square of the given size centred on 0/0, with an empty tile cache. */
object TestMapViews {

    private class Layer : TiledMapLayer(null, -1, "test", ".png", 18)

    private class Events : TileMapViewCallback {
        override fun onViewAttached(view: MapViewHolder) {}
        override fun onDoubleTap(e: MotionEvent) = false
        override fun onSingleTapConfirmed(e: MotionEvent) = false
        override fun onMotionEvent(event: MotionEvent) {}
        override fun onScroll(x: Float, y: Float) = false
        override fun onZoomLevelChanged(newZoomLevel: Int) {}
        override fun onOverzoomChanged(overzoomFactor: Float) {}
        override fun onHeadingChanged(heading: Float) {}
        override fun onProjectionChanged(newProjection: geo.Projection) {}
    }

    fun offlineMapView(activity: Activity, size: Int, zoom: Int) = ScreenTileMapView2(activity).apply {
        setOffline(true)
        measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY))
        layout(0, 0, size, size)
        initialize(activity, Files.createTempDirectory("tiles").toFile(), Layer(), Events(), 0.0, 0.0, zoom)
    }
}
