/*
 * Runs the map screen's menu entries and intent handling from end to end. Each test opens the map,
 * either on a start location or with an intent naming stored items, and waits until its tile layer
 * exists. It then presses a menu label or feeds back an activity result and checks the outcome:
 * files in the cache folder, started intents (mostly wrapped in a chooser), shown dialogs, or
 * items loaded into overlays. FileProvider's cached roots are cleared before and after each test,
 * and the database and registry singletons are cleared after each test.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import android.net.Uri
import android.os.Looper
import app.dialog2.ChoiceDialogFragment
import app.dialog2.LayerIconDialogFragment
import app.dialog2.UnitPickerDialog
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.util.FileBrowseActivity
import org.robolectric.shadows.ShadowToast
import sheet.GeoPointSheetFragment
import kotlin.reflect.KClass
import app.geo.Logger
import app.routes.CacheDownloader
import app.routes.TrackDatabase
import app.routes.WaypointDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensors.GeoPoint
import sensors.Waypoint
import y.WaypointOverlay
import java.io.File

/** Jobs the map screen runs from its menu and its intents: the map image, the log file mail, items shown by other screens. */
@RunWith(RobolectricTestRunner::class)
class MapMenuJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // This must run before the map opens, so that FileProvider builds its roots from this
        // test's storage.
        clearFileProviderRoots()
        prepareMapScreen()
    }

    @After
    fun tearDown() {
        ActivityRegistry.clearInstance()
        WaypointDatabase.clearInstance()
        TrackDatabase.clearInstance()
        CacheDownloader.clearInstance()
        TrackDatabase.clearInstance()
        clearFileProviderRoots()
    }

    /** FileProvider keeps the roots of the first test's storage (Robolectric gives each test its own). */
    private fun clearFileProviderRoots() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * By default the map is centred on 28.3/-16.5; callers pass their own intent to open it on
     * stored items instead.
     */
    private fun openMap(intent: Intent = Intent(app, TeneriffaMapsActivity::class.java).putExtra("map_start_location", GeoPoint(28.3, -16.5))): TeneriffaMapsActivity {
        val act = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The tile layer is set up in the background, so menu actions are tried only once it
        // exists.
        waitFor { act.mapView.tiledMapLayer != null }
        return act
    }

    /** The intent inside the chooser the map started last. */
    private fun chosen(map: TeneriffaMapsActivity): Intent {
        // nextStartedActivity takes the intent off the queue, so each chosen() call uses up one
        // started activity.
        val chooser = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun mapImageIsSharedSavedAndItsCentreOpenedElsewhere() {
        val map = openMap()
        map.toolbar.menu.press("Share")
        waitFor { shadowOf(map).peekNextStartedActivity() != null }
        // The shared image is written to map.png in the cache folder before the chooser starts.
        assertTrue(File(map.cacheDir, "map.png").length() > 0)
        val share = chosen(map)
        assertEquals(Intent.ACTION_SEND, share.action)
        @Suppress("DEPRECATION")
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith("map.png"))

        // Saved as print.png, then offered to be viewed or shared.
        map.toolbar.menu.press("Save map image")
        waitFor { map.supportFragmentManager.fragments.any { it is ChoiceDialogFragment } }
        // The file is checked only after the choice dialog appears, so the save has finished by
        // then.
        assertTrue(File(File(map.cacheDir, "export"), "print.png").length() > 0)

        // The centre is sent as a geo URI; the part before the comma is the latitude, expected to
        // be 28.3 to four decimals.
        map.toolbar.menu.press("Open in maps")
        val geo = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, geo.action)
        assertEquals("geo", geo.data!!.scheme)
        assertEquals(28.3, geo.data!!.schemeSpecificPart.substringBefore(',').toDouble(), 1e-4)
    }

    @Test
    fun theLogFileIsMailedAsADatedCopyAndDeleted() {
        // Logger.init must come first so that the warning lands in the log file that is read back
        // below.
        Logger.init(app)
        Logger.warn("tile server slow")
        val log = Logger.logFile!!
        val map = openMap()
        map.toolbar.menu.press("Send the log file")

        val mail = chosen(map)
        assertEquals("text/plain", mail.type)
        @Suppress("DEPRECATION")
        val attached = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment's name follows atlsend-N-N-N.log; the assertion message prints the whole
        // URI when it does not match.
        assertTrue(attached.toString(), attached.lastPathSegment!!.matches(Regex("atlsend-\\d+-\\d+-\\d+\\.log")))
        assertTrue(app.contentResolver.openInputStream(attached)!!.reader().readText().contains("tile server slow"))
        // The original log file is gone once the mail has been prepared; only the dated copy
        // remains.
        assertFalse(log.exists())
    }

    @Test
    fun eachMapMenuItemOpensWhatItsLabelSays() {
        val map = openMap()
        // Both helpers return a condition for waitFor rather than a result. started() takes the
        // next started intent off the queue on each poll.
        fun shown(cls: KClass<*>) = { map.supportFragmentManager.fragments.any { cls.isInstance(it) } }
        fun started(cls: KClass<*>) = { shadowOf(map).nextStartedActivity?.component?.className == cls.java.name }
        // The legend drawer may still be animating when it is checked, so the listener records a
        // settling state as proof that it began to open.
        var drawerMoves = false
        map.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) { drawerMoves = drawerMoves || newState == DrawerLayout.STATE_SETTLING }
        })
        val expected = listOf<Pair<String, () -> Boolean>>(
            "Search" to shown(UnitPickerDialog::class),
            "Legend" to { drawerMoves || map.drawerLayout.isDrawerOpen(Gravity.RIGHT) },
            "Details of the map centre" to shown(GeoPointSheetFragment::class),
            "Pick a location" to { map.gestureHandler!!.isPickModeActive() },
            "Add waypoint" to { map.gestureHandler!!.getSelectionActionMode() != null },
            "Layer icon" to shown(LayerIconDialogFragment::class),
            "Tutorial" to shown(TutorialFragment::class),
            "About" to shown(AboutDialog::class),
            "Cached layers" to started(CachedMapsListFragmentActivity::class),
            "Trip computer" to started(TripMasterActivity::class),
            "Photos" to started(ImageGridViewFragmentActivity::class),
            "Settings" to started(V11OptionsActivity::class),
            "Help" to started(HelpActivity::class),
            "Feedback" to { shadowOf(map).nextStartedActivity?.action == Intent.ACTION_CHOOSER },
            "Export the layer list" to { ShadowToast.getTextOfLatestToast()?.endsWith(".json") == true },
        )
        // Each label is pressed in turn. A label whose waitFor throws lands in nothingOpened, so
        // one failure lists every label that did nothing instead of stopping at the first.
        val nothingOpened = expected.filter { (label, opened) ->
            map.toolbar.menu.press(label)
            runCatching { waitFor(opened) }.isFailure
        }.map { it.first }
        assertEquals(emptyList<String>(), nothingOpened)

        // The layer icon dialog shares the saved icons and saves the one it shows.
        val icon = map.supportFragmentManager.fragments.filterIsInstance<LayerIconDialogFragment>().single().requireView()
        icon.pressButton("Share")
        waitFor { shadowOf(map).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
        icon.pressButton("Save")
        // Save reports the saved file in a toast whose text contains layer_icon_.
        assertTrue(ShadowToast.getTextOfLatestToast()!!.contains("layer_icon_"))
    }

    @Test
    fun importDataImportsTheTracksOfThePickedGpxFile() {
        val map = openMap()
        val gpx = File(app.filesDir, "ridge.gpx")
        // Two track points one minute apart, so the import should give one track with a point
        // count of 2.
        gpx.writeText("""<?xml version="1.0"?><gpx version="1.1" creator="t"><trk><name>Ridge</name><trkseg>
            <trkpt lat="28.1" lon="-16.5"><time>2024-05-01T08:00:00Z</time></trkpt>
            <trkpt lat="28.101" lon="-16.5"><time>2024-05-01T08:01:00Z</time></trkpt></trkseg></trk></gpx>""")
        map.toolbar.menu.press("Import data")
        // The import first starts the file browser; the picked file comes back as its result
        // below.
        val browse = shadowOf(map).nextStartedActivity
        assertEquals(FileBrowseActivity::class.java.name, browse.component!!.className)

        // receiveResult delivers the browser's answer to the map as if the user had picked the GPX
        // file.
        shadowOf(map).receiveResult(browse, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        // The import runs off the main thread, so the test waits until the track is listed.
        waitFor { TrackDatabase.getInstance(app).queryTrackInfos(null, null, null).isNotEmpty() }
        assertEquals(2, TrackDatabase.getInstance(app).queryTrackInfos(null, null, null).single().pointCount)
    }

    @Test
    fun anotherScreenOpensTheMapOnStoredWaypoints() {
        val id = WaypointDatabase.getOrCreate(app).addWaypoint(Waypoint("Roque", 28.27, -16.64, 0L))
        // The extras name what to show and the stored ids; the map is expected to load the
        // waypoint into overlay 2 and move so that it is in view.
        val intent = Intent(app, TeneriffaMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids").putExtra("wps_ids", longArrayOf(id))
        val map = openMap(intent)
        val overlay = map.getOverlayManager(0)!!.getOverlay(2) as WaypointOverlay
        waitFor { overlay.getWaypointCount() == 1 }
        assertEquals("Roque", overlay.getWaypoints().single()!!.name)
        waitFor { map.mapView.getBoundingBox().contains(28.27, -16.64) }
    }

    @Test
    fun aTrackShownByAnotherScreenIsDrawnWithItsBends() {
        // a zigzag of five points, each bend about 1 km off the line from start to end
        val gpx = File(app.filesDir, "zigzag.gpx")
        gpx.writeText("""<?xml version="1.0"?><gpx version="1.1" creator="t"><trk><name>Zigzag</name><trkseg>
            <trkpt lat="28.30" lon="-16.50"/><trkpt lat="28.31" lon="-16.49"/><trkpt lat="28.30" lon="-16.48"/>
            <trkpt lat="28.31" lon="-16.47"/><trkpt lat="28.30" lon="-16.46"/></trkseg></trk></gpx>""")
        // importTrack returns the ids of the imported tracks; the file holds one track, so index 0
        // is its id.
        val id = TrackDatabase.getOrCreate(app).importTrack(app, ExportUtils.ExportFormat.GPX, Uri.fromFile(gpx), "Zigzag", null, null)!![0]
        val map = openMap(Intent(app, TeneriffaMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.view.tracks").putExtra("trackIds", longArrayOf(id)))
        // Overlay 3 of manager 0 draws tracks. All five points are expected, so no bend is
        // dropped.
        val overlay = map.getOverlayManager(0)!!.getOverlay(3) as layers.TrackOverlay
        waitFor { overlay.pointCount() > 0 }
        assertEquals(5, overlay.pointCount())
    }
}
