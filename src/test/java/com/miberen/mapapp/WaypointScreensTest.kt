/*
 * Tests the details screen of a stored waypoint and its edit screen under Robolectric: showing the
 * name, description and photo, pinning it to the map, favouring it, replacing its photo through
 * the editor, and saving an edited name. Shared stores, FileProvider's cached roots and
 * WaypointRegistry's pin lists are reset both before and after every test. detailsWithAPhoto
 * stores a photo before opening the screen, so the photo fragment appears in place of the map;
 * only the map test opens the screen without one.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.dialog2.EditWaypointDialog
import app.geo.PhotoHelper
import app.routes.WaypointDatabase
import app.routes.CacheDownloader
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensors.Waypoint
import java.io.File

/** The details screen of a stored waypoint (its photo, pinning it to the map) and its edit screen. */
@RunWith(RobolectricTestRunner::class)
class WaypointScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Screens of earlier tests may leave the stores and the layer registry open. */
    @Before
    @After
    fun tearDown() {
        WaypointDatabase.clearInstance()
        ActivityRegistry.clearInstance()
        CacheDownloader.clearInstance()
        // FileProvider keeps the roots of the first test's storage (Robolectric gives each test its own).
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The pin lists and lastPinTime are static, so resetting them means the pin checks here
        // see only this test's changes.
        WaypointRegistry.pinnedWaypoints.clear()
        WaypointRegistry.unpinnedWaypoints.clear()
        WaypointRegistry.lastPinTime = -1L
    }

    /**
     * Callers read wp.id afterwards, so they use the stored object itself, which carries the id
     * given by the database.
     */
    private fun stored(name: String): Waypoint =
        Waypoint(name, 28.272, -16.6425, 0L).also { WaypointDatabase.getInstance(app).addWaypoint(it) }

    /** The details screen of [wp], given a photo first; with a photo the screen shows it instead of a map. */
    private fun detailsWithAPhoto(wp: Waypoint): WaypointDetailsActivity {
        // The file holds three arbitrary bytes; the details screen is checked only for its photo
        // fragment, never for the image.
        val photo = File(PhotoHelper.getPicturesDir(app), "teide.jpg")
        photo.parentFile?.mkdirs()
        photo.writeBytes(byteArrayOf(1, 2, 3))
        WaypointDatabase.getInstance(app).addPhoto(wp.id, photo)
        // The details screen takes the id under the extra "wp.id".
        val intent = Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", wp.id)
        return Robolectric.buildActivity(WaypointDetailsActivity::class.java, intent).setup().get()
    }

    @Test
    fun detailsShowTheWaypointWithItsPhotoAndPinItToTheMap() {
        val wp = stored("Teide")
        val act = detailsWithAPhoto(wp)
        assertEquals("Teide", act.findViewById<TextView>(R.id.tv_name).text.toString())
        // A waypoint without a description shows the no_description string.
        assertEquals(app.getString(R.string.no_description), act.findViewById<TextView>(R.id.tv_desc).text.toString())
        assertNotNull(act.supportFragmentManager.findFragmentByTag("frag_photo"))

        // Pinning is waited for in WaypointRegistry first, then checked in the database.
        act.findViewById<SwitchCompat>(R.id.switch_pinned).performClick()
        waitFor { WaypointRegistry.pinnedWaypoints.any { it?.id == wp.id } }
        assertTrue(WaypointDatabase.getInstance(app).getWaypoint(wp.id)!!.isPinned)
    }

    @Test
    fun aPhotoPickedInTheEditorIsTheOneShownNext() {
        val wp = stored("Teide")
        val act = detailsWithAPhoto(wp)
        // The camera feature and permission are granted before the editor's thumbnail is clicked.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val picked = File(app.cacheDir, "pico.png")
        // A real 4×4 PNG in the cache directory serves as the picked image.
        picked.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The name opens the editor; its thumbnail picks another image, and Save stores it.
        act.findViewById<TextView>(R.id.tv_name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val editor = act.supportFragmentManager.fragments.filterIsInstance<EditWaypointDialog>().single()
        editor.dialog!!.findViewById<View>(R.id.iv_photo_thumb).performClick()
        // Answers the activity the thumbnail started with RESULT_OK and the picked file's Uri.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val save = (editor.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        // Save becomes enabled only after the picked image has been handled, so the test waits for
        // it.
        waitFor { save.isEnabled }
        save.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Every screen shows a waypoint's first photo.
        assertEquals("pico.png", File(WaypointDatabase.getInstance(app).getPhotos(wp.id).first().path).name)
    }

    @Test
    fun aFavouriteIsSwitchedOffWithTenWaypointsPinned() {
        // Ten pinned waypoints exist before Teide is stored as a favourite; the test waits for the
        // switch to turn isFavourite off.
        repeat(10) { Waypoint("Pin $it", 28.3, -16.5, 0L).apply { isPinned = true }.also { WaypointDatabase.getInstance(app).addWaypoint(it) } }
        val wp = Waypoint("Teide", 28.272, -16.6425, 0L).also { WaypointDatabase.getInstance(app).addFavorite(it, true) }
        val act = detailsWithAPhoto(wp)
        act.findViewById<SwitchCompat>(R.id.switch_favourite).performClick()
        waitFor { !WaypointDatabase.getInstance(app).getWaypoint(wp.id)!!.isFavourite }
    }

    @Test
    fun detailsOfAWaypointWithoutAPhotoShowItOnTheMap() {
        // A local tile server stands in for the map source, with map.layer.id set to 0.
        val tiles = tileserver.TileServer.start()
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", 0L).commit()
        val wp = stored("Teide")
        val intent = Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", wp.id)
        val act = Robolectric.buildActivity(WaypointDetailsActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val map = act.supportFragmentManager.fragments.filterIsInstance<AnimatedMapViewFragment>().single()
        // The map fragment's WaypointOverlay lists the shown waypoint.
        assertTrue(map.mapView.getMapOverlays().filterIsInstance<app.waypoints.WaypointOverlay>().single().getWaypoints().any { it?.id == wp.id })
        tiles.stop()
    }

    @Test
    fun editingStoresTheTrimmedNameAndTellsTheMap() {
        val wp = stored("Teide")
        // The edit screen takes the id under the extra "wpId", not "wp.id".
        val intent = Intent(app, EditWaypointActivity::class.java).putExtra("wpId", wp.id)
        val act = Robolectric.buildActivity(EditWaypointActivity::class.java, intent).setup().get()
        act.findViewById<EditText>(R.id.nameField).setText("  Pico del Teide ")

        // Calls the save action directly instead of pressing a button.
        act.onSaveAction()

        assertEquals("Pico del Teide", WaypointDatabase.getInstance(app).getWaypoint(wp.id)!!.name)
        // After saving, WaypointRegistry.lastPinTime holds the edited waypoint's id, which is how
        // the test sees that the map was told.
        assertEquals(wp.id, WaypointRegistry.lastPinTime)
        assertTrue(act.isFinishing)
    }
}
