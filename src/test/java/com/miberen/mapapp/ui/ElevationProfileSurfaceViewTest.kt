package com.miberen.mapapp.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.GeoPoint
import sensors.LocationPair
import java.nio.ByteBuffer
import java.nio.file.Files

/** The profile of a segment drawn from the SRTM heights under it (job 25). */
@RunWith(RobolectricTestRunner::class)
class ElevationProfileSurfaceViewTest {

    /** A surface whose canvas keeps the top and bottom of each stroked path drawn. */
    private class Holder : SurfaceHolder {
        @Volatile var lineBounds: RectF? = null
        private val surface = Surface(SurfaceTexture(0))
        private val canvas = object : Canvas() {
            override fun drawPath(path: Path, paint: Paint) {
                if (paint.style == Paint.Style.STROKE) lineBounds = RectF().also { path.computeBounds(it, true) }
            }
        }
        override fun lockHardwareCanvas(): Canvas = canvas
        override fun lockCanvas(): Canvas = canvas
        override fun lockCanvas(dirty: Rect?): Canvas = canvas
        override fun unlockCanvasAndPost(canvas: Canvas) {}
        override fun getSurface(): Surface = surface
        override fun addCallback(callback: SurfaceHolder.Callback?) {}
        override fun removeCallback(callback: SurfaceHolder.Callback?) {}
        override fun isCreating() = false
        override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        override fun getSurfaceFrame(): Rect = Rect(0, 0, 200, 100)
    }

    @Test
    fun theProfileLineFollowsTheHeightsOfTheTileUnderTheSegment() {
        val view = profileOverFlatTile()
        val holder = Holder()
        view.surfaceCreated(holder)
        view.surfaceChanged(holder, 0, 200, 100)
        waitForLine(holder)
        view.surfaceDestroyed(holder)

        // 100 m of the 200 m the view spans: half way up
        val line = holder.lineBounds!!
        assertEquals(50f, line.top, 0.01f)
        assertEquals(50f, line.bottom, 0.01f)
    }

    @Test
    fun aSurfaceThatChangesAgainKeepsDrawingTheProfile() {
        val view = profileOverFlatTile()
        val holder = Holder()
        view.surfaceCreated(holder)
        view.surfaceChanged(holder, 0, 200, 100)
        // a second change of the same surface, as when its size or format changes
        view.surfaceChanged(holder, 0, 200, 100)
        waitForLine(holder)
        view.surfaceDestroyed(holder)

        assertEquals(50f, holder.lineBounds!!.top, 0.01f)
    }

    /** A view over one tile of 3 x 3 samples, all 100 m, for 28..29 N / 17..16 W, with a north-south segment on it. */
    private fun profileOverFlatTile(): ElevationProfileSurfaceView {
        val folder = Files.createTempDirectory("srtm").toFile()
        val samples = ByteBuffer.allocate(18)
        repeat(9) { samples.putShort(100) }
        folder.resolve("N28W017.hgt").writeBytes(samples.array())

        val view = ElevationProfileSurfaceView(RuntimeEnvironment.getApplication(), null)
        view.srtmFileCache = folder
        view.profileSegment = LocationPair(GeoPoint(28.2, -16.5), GeoPoint(28.8, -16.5))
        return view
    }

    private fun waitForLine(holder: Holder) {
        val end = System.currentTimeMillis() + 5000
        while (holder.lineBounds == null && System.currentTimeMillis() < end) Thread.sleep(10)
    }
}
