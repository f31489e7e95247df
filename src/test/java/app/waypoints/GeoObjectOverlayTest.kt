/*
 * Writes a small GeoJSON collection to a temp file: one named point and one filled square carrying
 * a legend property. It loads the file into an overlay on an offline test map and draws the map.
 * It then turns known coordinates into screen points and asks the overlay what lies there. The map
 * is drawn before each round of lookups, and again after the square is hidden, so the hits are
 * checked against what was last drawn. The point's label comes from its name property and the
 * square's from its legend property.
 */
package app.waypoints

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.miberen.mapapp.ShapeItem
import com.miberen.mapapp.TestMapViews
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sensors.ScreenPoint

/** A vector file shown on the map: its objects drawn, hit by taps, named by tag or legend. */
@RunWith(RobolectricTestRunner::class)
class GeoObjectOverlayTest {

    @Test
    fun showsAShapeFileAndFindsItsObjectsUnderATap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TestMapViews.offlineMapView(activity, 512, 12)
        // The polygon is the square from -0.03 to -0.01 on both axes, away from the point at 0.01,
        // 0.01, so a tap cannot hit both.
        val file = File.createTempFile("shape", ".geojson").apply {
            writeText("""{"type":"FeatureCollection","features":[
              {"type":"Feature","id":7,"properties":{"name":"Summit"},"geometry":{"type":"Point","coordinates":[0.01,0.01]}},
              {"type":"Feature","id":8,"properties":{"legend":"forest_area","fill":"#228b22"},
               "geometry":{"type":"Polygon","coordinates":[[[-0.03,-0.03],[-0.01,-0.03],[-0.01,-0.01],[-0.03,-0.01],[-0.03,-0.03]]]}}]}""")
        }
        val overlay = GeoObjectOverlay(activity)
        overlay.setShape(ShapeItem(1, "shape", null, 0L, file.path, null, true))
        view.addOverlay(overlay)
        view.draw(Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)))

        val p = ScreenPoint()
        // Both coordinates are equal here and at -0.02 below, so the argument order of toScreen
        // does not change the point.
        view.toScreen(0.01, 0.01, p, false)
        val summit = overlay.findObjectAt(p.x, p.y)!!
        assertEquals(7L, summit.id)
        assertEquals("Summit", summit.getLabel(activity))

        view.toScreen(-0.02, -0.02, p, false)
        val forest = overlay.findObjectAt(p.x, p.y)!!
        assertEquals(8L, forest.id)
        assertEquals("forest_area", forest.getLabel(activity))
        // The legend pairs the legend name with the polygon's fill #228b22 with alpha 0x66 placed
        // in front, giving 0x66228b22.
        assertEquals(mapOf("forest_area" to 0x66228b22), overlay.objects.legend)

        // Hidden objects are not hit.
        overlay.objects.polygons[0].isVisible = false
        view.draw(Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)))
        assertNull(overlay.findObjectAt(p.x, p.y))
        // The point has feature id 7 and is the only placemark, so selecting by that id marks
        // placemarks[0].
        overlay.selectById(7)
        assertTrue(overlay.objects.placemarks[0].isSelected)
    }
}
