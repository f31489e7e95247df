/*
 * Drives a 512 px square ScreenTileMapView2 under Robolectric and checks which tile it draws
 * where, how panning, zooming and heading move points on screen, the scale bar, and fetching a
 * missing tile. Tiles are either written beforehand into a temporary cache by cacheTile or served
 * by a local TileServer, and TileServer.colorFor identifies a drawn tile by its colour. Tiles load
 * in the background, so assertShowsTile keeps idling the main looper and redrawing until the
 * expected tile shows. It redraws into a RecordingCanvas, which records bitmaps, texts and lines
 * instead of painting them.
 */
package com.miberen.mapapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.ScreenPoint
import tileserver.TileServer

@RunWith(RobolectricTestRunner::class)
class ScreenTileMapView2Test {

    /** An XYZ layer "test" whose cached files are always good. */
    private class TestLayer(baseUrl: String?) : TiledMapLayer(baseUrl, -1, "test", ".png", 18) {
        override fun acceptsFile(ctx: android.content.Context, file: File) = true
    }

    private class Events : TileMapViewCallback {
        /**
         * Holds the last zoom level reported through onZoomLevelChanged, or -1 until one is
         * reported; every other callback does nothing or returns false.
         */
        var zoom = -1
        override fun onViewAttached(view: MapViewHolder) {}
        override fun onDoubleTap(e: MotionEvent) = false
        override fun onSingleTapConfirmed(e: MotionEvent) = false
        override fun onMotionEvent(event: MotionEvent) {}
        override fun onScroll(x: Float, y: Float) = false
        override fun onZoomLevelChanged(newZoomLevel: Int) { zoom = newZoomLevel }
        override fun onOverzoomChanged(overzoomFactor: Float) {}
        override fun onHeadingChanged(heading: Float) {}
        override fun onProjectionChanged(newProjection: geo.Projection) {}
    }

    /** Remembers where each tile bitmap is drawn. */
    private class RecordingCanvas(bm: Bitmap) : Canvas(bm) {
        val drawn = mutableListOf<Pair<Bitmap, RectF>>()
        val texts = mutableListOf<String>()
        val lines = mutableListOf<FloatArray>()
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
            // The destination is copied, so the record keeps the rectangle as it was at draw time
            // even if the caller reuses the object.
            drawn += bitmap to RectF(dst)
        }
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text
        }
        override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) {
            lines += floatArrayOf(x0, y0, x1, y1)
        }
    }

    private val root: File = Files.createTempDirectory("tiles").toFile()

    private fun cacheTile(z: Int, x: Long, y: Long) {
        // The path tilecache/test/z/x/y.png uses the layer name "test"; parent folders are created
        // before the bytes from TileServer.render are written.
        File(root, "tilecache/test/$z/$x/$y.png").apply { parentFile!!.mkdirs() }.writeBytes(TileServer.render(z, x, y))
    }

    /** Draws the view until the tile bitmap drawn over x/y is tile z/tx/ty (tiles load in the background). */
    private fun assertShowsTile(view: View, x: Int, y: Int, z: Int, tx: Long, ty: Long) {
        val want = TileServer.colorFor(z, tx, ty)
        var got: Int? = null
        // Up to 100 rounds 50 ms apart, about five seconds, before the assertion below fails.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val canvas = RecordingCanvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
            view.draw(canvas)
            // The last bitmap whose destination covers x/y is the one on top; its pixel at 10,10
            // identifies the tile by colour, and got stays null if nothing covers the point.
            got = canvas.drawn.lastOrNull { it.second.contains(x.toFloat(), y.toFloat()) }?.first?.getPixel(10, 10)
            if (got == want) return
            Thread.sleep(50)
        }
        assertEquals("tile $z/$tx/$ty at $x,$y", Integer.toHexString(want), got?.let { Integer.toHexString(it) })
    }

    private fun newView(layer: TiledMapLayer, offline: Boolean, zoom: Int, events: Events = Events()): ScreenTileMapView2 {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return ScreenTileMapView2(activity).apply {
            setOffline(offline)
            // The size is fixed at 512 x 512 before initialize, so the centre 0/0 sits at screen
            // point 256,256.
            measure(View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY))
            layout(0, 0, 512, 512)
            initialize(activity, root, layer, events, 0.0, 0.0, zoom)
        }
    }

    @Test
    fun drawsCachedTilesPansZoomsAndConvertsScreenPoints() {
        for (x in 3L..4L) for (y in 3L..4L) cacheTile(3, x, y)
        for (x in 9L..10L) for (y in 7L..8L) cacheTile(4, x, y)
        val events = Events()
        val view = newView(TestLayer(null), true, 3, events)

        // lat/lon 0/0 is the corner of tiles 3/3/3 (top left) and 3/4/4 (bottom right)
        assertShowsTile(view, 40, 40, 3, 3, 3)
        // At zoom 3 the world is 2048 px wide, so 0/0 is at world pixel 1024,1024; screen 470 maps
        // to 1024 + 214 = 1238, inside tile 4 (1024..1279).
        assertShowsTile(view, 470, 470, 3, 4, 4)

        // one tile (256 px) east: the centre is now at 45°E
        view.panBy(256f, 0f, false)
        assertEquals(45.0, view.getMapCenter().longitude, 1e-9)
        // 256 px of a 2048 px world are 360°/8 = 45°; the centre is now world x 1280, so screen x
        // 40 is 1280 - 256 + 40 = 1064, in tile 4.
        assertShowsTile(view, 40, 40, 3, 4, 3)

        view.zoomIn(null)
        assertEquals(4, view.zoomLevel)
        assertEquals(4, events.zoom)
        // At zoom 4 the centre 45°E is world x 2560, so screen x 40 is 2344, in tile 9, and screen
        // y 40 is 2048 - 216 = 1832, in tile 7.
        assertShowsTile(view, 40, 40, 4, 9, 7)

        // the visible box is the screen's, 22.5°E..67.5°E: it holds the corners, not 3.6° further east
        val box = view.getBoundingBox()
        for (x in listOf(0f, 512f)) assertTrue(view.findGeoPoint(x, x, GeoPoint()).let { box.contains(it.latitude, it.longitude) })
        assertEquals(22.5, box.west, 1e-9)
        assertEquals(67.5, box.east, 1e-9)
        assertFalse(box.contains(0.0, 71.1))

        // at zoom 4 the world is 4096 px wide: 128 px are 11.25° of longitude
        val p = view.findGeoPoint(384f, 0f, GeoPoint())
        assertEquals(56.25, p.longitude, 1e-9)
        // Screen y 0 is 256 px above the equator; on the Mercator map that is about 21.94° north,
        // not a linear 22.5°.
        assertEquals(21.9430, p.latitude, 1e-3)
        val s = ScreenPoint()
        view.toScreen(p.latitude, p.longitude, s, false)
        assertEquals(384f, s.x, 1e-3f)
        assertEquals(0f, s.y, 1e-3f)

        // heading east: what lies east of the centre is drawn above it
        view.setHeading(90f, false)
        view.toScreen(0.0, 50.0, s, false)
        assertEquals(256f, s.x, 1e-3f)
        assertTrue(s.y < 256f)

        // 20° x 20° around 0/0 is 455 px wide at zoom 5 and 910 px at zoom 6; a layer's last level caps it
        assertEquals(5, view.getZoomLevelForBBox(BoundingBox(10.0, 10.0, -10.0, -10.0)))
        // With 512 px, zoom 5 (455 px) fits and zoom 6 (910 px) does not; the tiny box would fit
        // deeper levels but stops at 18, the value given to TestLayer's constructor.
        assertEquals(18, view.getZoomLevelForBBox(BoundingBox(0.0001, 0.0001, 0.0, 0.0)))
    }

    @Test
    fun scaleBarShowsARoundLengthOfTheMap() {
        val view = newView(TestLayer(null), true, 10)
        view.addOverlay(layers.ScaleBarOverlay(view.context))
        val canvas = RecordingCanvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        // at zoom 10 a third of the view (170.7 px) spans 26.1 km of the equator: the bar is 20 km
        assertEquals(listOf("20 km"), canvas.texts)
        val bar = canvas.lines.first()
        // At zoom 10 the world is 262144 px wide, so 170.7 px span 170.7 / 262144 × 40075 km ≈
        // 26.1 km; a 20 km bar is then 20 / 26.1 × 170.7 ≈ 130.8 px, measured between the first
        // line's x values.
        assertEquals(130.8f, bar[2] - bar[0], 0.1f)
    }

    @Test
    fun fetchesAMissingTileFromTheServerIntoTheCache() {
        val server = TileServer.start()
        try {
            val view = newView(TestLayer(server.baseUrl() + "xyz/"), false, 3)
            assertShowsTile(view, 40, 40, 3, 3, 3)
            // The view was online with no cached tile, so the tile had to come from the server,
            // and the cache file must hold exactly the bytes the server renders.
            assertTrue(File(root, "tilecache/test/3/3/3.png").readBytes().contentEquals(TileServer.render(3, 3, 3)))
        } finally {
            server.stop()
        }
    }
}
