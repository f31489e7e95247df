package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.GeoPoint

/** A layer's icon: its stored tiles placed around the point. */
@RunWith(RobolectricTestRunner::class)
class LayerIconRendererTest {

    private class Layer : TiledMapLayer(null, -1, "test", ".png", 18)

    @Test
    fun drawsTheStoredTilesAroundThePoint() {
        val ctx = RuntimeEnvironment.getApplication()
        val layer = Layer()
        val tileFile = File(AppStorageHelper.getStorageRoot(ctx), CachedTile(layer, 0, 0, 1).relativePath!!)
        tileFile.parentFile!!.mkdirs()
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, tileFile.outputStream())

        val renderer = LayerIconRenderer(ctx, 64, 64)
        renderer.setShape(LayerIconRenderer.Shape.Circular)
        // At zoom 1 the point 0/0 is the corner of four tiles; only the north-west one is stored.
        val icon = renderer.createIcon(layer, GeoPoint(0.0, 0.0), 1)
        assertEquals(Color.RED, icon.getPixel(20, 20))
        assertNotEquals(Color.RED, icon.getPixel(44, 44))
    }
}
