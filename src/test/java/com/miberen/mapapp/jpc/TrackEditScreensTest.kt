/*
 * Tests Compose screens by reading and clicking their semantics tree instead of views. variant()
 * resets the layer downloader, installs a test variant and stores the first layer's id under
 * "map.layer.id" for the screens to open. nodes() finds the Compose root under the decor view and
 * lists its unmerged semantics nodes in pre-order. texts() and click() work on that list. waitFor
 * advances the main looper in 16 ms steps until a condition holds. Tests locate values by reading
 * the text that follows a label in that pre-order list.
 */
package com.miberen.mapapp.jpc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.preference.PreferenceManager
import app.routes.CacheDownloader
import app.routes.TrackDatabase
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.ExportUtils
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TestVariant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import layers.TrackOverlay
import java.time.Duration

/** The Compose screens of job 30, read and clicked through their semantics. */
@RunWith(RobolectricTestRunner::class)
class TrackEditScreensTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun variant() {
        // Cleared before the registry is set and before the getInstance call below, so the
        // instance that call returns is created after this test's variant is in place.
        CacheDownloader.clearInstance()
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant(arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java))))
        // first() throws if the variant yields no layer.
        val layer = CacheDownloader.getInstance(ctx).getLayerInfos(false).first()
        // commit() writes synchronously, so the id is in the preferences before any activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("map.layer.id", layer.id).commit()
    }

    @After
    fun close() {
        // The generalize test imports a track into this database, so it is dropped after each
        // test.
        TrackDatabase.clearInstance()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /**
     * Lists every semantics node of the activity's first Compose root, parents before children. If
     * the window holds no Compose root, the list is empty.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Depth-first over the view tree; returns the first view that is a ViewRootForTest, or
        // null.
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out.add(n)
            n.children.forEach(::walk)
        }
        // The unmerged tree keeps the text nodes inside buttons and rows as separate nodes, which
        // count() and click() rely on.
        find(activity.window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * A node without a Text property yields an empty list.
     */
    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts(activity: Activity) = nodes(activity).flatMap { it.texts() }

    /** Clicks the clickable node that holds [text]. */
    private fun click(activity: Activity, text: String) {
        fun holds(n: SemanticsNode): Boolean = text in n.texts() || n.children.any(::holds)
        // In pre-order an inner clickable node comes after the nodes that contain it, so last
        // picks the innermost clickable node holding the text. It throws if none matches.
        val node = nodes(activity).last { SemanticsActions.OnClick in it.config && holds(it) }
        // Runs the node's click action directly instead of sending touch events.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * The view and all its descendants, parents first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun waitFor(done: () -> Boolean) {
        // Up to 300 steps of 16 ms, about 4.8 s of looper time, with a short real sleep so
        // background work can finish too.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun generalizeShowsAStoredTrackAndItsDouglasPeuckerReduction() {
        // Five points northwards, the middle ones at most about 1.5 m off the straight line.
        val gpx = File(ctx.filesDir, "line.gpx")
        // Points 0.001° of latitude apart (about 111 m each, about 445 m in all). The middle
        // points' longitude offsets of 0.00001° and 0.00002° are about 0.76 m and 1.5 m at 47° N.
        gpx.writeText("""<?xml version="1.0"?><gpx version="1.1" creator="t"><trk><name>Line</name><trkseg>
            <trkpt lat="47.000" lon="8.0"/><trkpt lat="47.001" lon="8.00001"/><trkpt lat="47.002" lon="8.0"/>
            <trkpt lat="47.003" lon="8.00002"/><trkpt lat="47.004" lon="8.0"/></trkseg></trk></gpx>""")
        val id = TrackDatabase.getOrCreate(ctx).importTrack(ctx, ExportUtils.ExportFormat.GPX, Uri.fromFile(gpx), "Line", null, null)!![0]

        val act = Robolectric.buildActivity(GeneralizeTrackActivity::class.java, Intent(ctx, GeneralizeTrackActivity::class.java).putExtra("trackId", id)).setup().get()
        // The value is the text right after the "Point count" label; null while the label is
        // absent.
        fun count(): String? = texts(act).let { t -> t.indexOf("Point count").takeIf { it >= 0 }?.let { t[it + 1] } }
        waitFor { count() != null }
        assertEquals("5", count())
        assertTrue(texts(act).containsAll(listOf("Original", "5 m", "20 m", "50 m")))

        // the track is drawn on the screen's map
        val map = views(act.window.decorView).filterIsInstance<ScreenTileMapView2>().single()
        // The screen's map must carry exactly one TrackOverlay, and that overlay must show exactly
        // the imported track.
        assertEquals(id, map.getMapOverlays().filterIsInstance<TrackOverlay>().single().trackIds()!!.single())

        // With a 5 m tolerance every middle point lies within 1.5 m of the line between the ends,
        // so only the two end points remain.
        click(act, "5 m")
        waitFor { count() == "2" }
        // about 445 m from end to end
        assertTrue(texts(act).let { t -> t[t.indexOf("Distance") + 1] }.startsWith("44"))
    }

    @Test
    fun trimScreenShowsTheMapLayerByName() {
        // Looks up the layer whose id variant() saved, so its label is the one the screen should
        // show.
        val layer = CacheDownloader.getInstance(ctx).getLayer(ctx, PreferenceManager.getDefaultSharedPreferences(ctx).getLong("map.layer.id", -1L))!!
        val act = Robolectric.buildActivity(TrimTrackActivity::class.java).setup().get()
        waitFor { texts(act).isNotEmpty() }
        // An exact list match: the layer's label is the only text on the trim screen.
        assertEquals(listOf(layer.getLabel(act)), texts(act))
    }

    @Test
    fun trimScreenOpensTheMapOnTheSavedCentreAndZoom() {
        // Latitude and longitude are stored as millionths of a degree: 47_500_000 is 47.5 and
        // 8_250_000 is 8.25, as asserted below.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("map.lat", 47_500_000).putInt("map.lon", 8_250_000).putInt("map.zoom", 9).commit()
        val act = Robolectric.buildActivity(TrimTrackActivity::class.java).setup().get()
        waitFor { texts(act).isNotEmpty() }
        val map = views(act.window.decorView).filterIsInstance<ScreenTileMapView2>().single()
        assertEquals(9, map.zoomLevel)
        assertEquals(47.5, map.getCenter().latitude, 1e-9)
        assertEquals(8.25, map.getCenter().longitude, 1e-9)
    }

    @Test
    fun altitudeSettingsChooseMeanSeaLevelForWgs84Altitudes() {
        val act = Robolectric.buildActivity(AltitudeSettingsActivity::class.java).setup().get()
        waitFor { "MSL (EGM96)" in texts(act) }
        // The list of texts is the failure message, so a mismatch prints what the screen showed.
        assertTrue(texts(act).toString(), texts(act).containsAll(listOf("Altitude reference", "WGS84", "Altitudes are shown above the WGS84 ellipsoid")))

        // the choice is saved: the summary reads it back
        click(act, "MSL (EGM96)")
        // Clicking the option must change the summary, which shows the choice was read back.
        waitFor { "Altitudes are shown above mean sea level (EGM96 geoid)" in texts(act) }
    }
}
