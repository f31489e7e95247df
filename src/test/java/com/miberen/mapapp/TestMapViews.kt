package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.preference.PreferenceManager
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tileserver.TileServer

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

    /** The map screen opened as the launcher opens it, on layer [layerId] with the centre of tile z/tx/ty in its middle. */
    fun openMapOnTile(layerId: Long, z: Int, tx: Long, ty: Long): TeneriffaMapsActivity {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val tm = TileMath()
        val lat = tm.tileYToLat(ty, z, 256) + (tm.tileYToLat(ty + 1, z, 256) - tm.tileYToLat(ty, z, 256)) / 2
        val lon = tm.tileXToLon(tx, z, 256) + 180.0 / (1 shl z)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layerId)
            .putInt("map.lat", (lat * 1e6).toInt()).putInt("map.lon", (lon * 1e6).toInt()).putInt("map.zoom", z).commit()
        return Robolectric.buildActivity(TeneriffaMapsActivity::class.java, Intent(app, TeneriffaMapsActivity::class.java)).setup().visible().get()
    }

    /** Draws [view] until the first tile bitmap drawn over its middle is tile z/tx/ty as the tile server renders it (tiles load in the background). */
    fun assertShowsTileInTheMiddle(view: View, z: Int, tx: Long, ty: Long) {
        val want = TileServer.colorFor(z, tx, ty)
        var got: Int? = null
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            got = null
            view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
                override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
                    if (got == null && dst.contains(view.width / 2f, view.height / 2f)) got = bitmap.getPixel(10, 10)
                }
            })
            if (got == want) return
            Thread.sleep(50)
        }
        assertEquals("tile $z/$tx/$ty", Integer.toHexString(want), got?.let { Integer.toHexString(it) })
    }
}
