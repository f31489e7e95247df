/*
 * Drives both add-waypoint activities with an unlicensed, offline variant set up before each test.
 * On the coordinate screen, an intent extra fills the fields. The parse button turns the fields
 * into a point and becomes selected, and a second press asks for a name; the dialog's answer saves
 * the waypoint and finishes the screen. On both screens, Back with unsaved work keeps the screen
 * and asks first. The map-point screen trims the typed name before saving. Each test reads the
 * result back from the waypoint database, which is cleared after every test.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.routes.WaypointDatabase
import com.miberen.mapapp.ui.ImageViewWRecycle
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import sensors.Waypoint

/** The two add-waypoint screens: typed coordinates saved as a waypoint, and a map point saved with its name. */
@RunWith(RobolectricTestRunner::class)
class AddWaypointScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Unlicensed (the waypoint limit applies) and offline (no address or elevation lookups).
        ActivityRegistry.setInstance(ActivityRegistry.create(app, object : TestVariant() {
            override fun getAdsProvider(ctx: Context): AdsProvider = object : AdsProvider {
                override fun checkLicense(ctx: Context) = false
            }
        }))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
    }

    @After
    fun tearDown() {
        WaypointDatabase.clearInstance()
        ActivityRegistry.clearInstance()
    }

    @Test
    fun typedCoordinatesAreParsedAndSaved() {
        val intent = Intent(app, AddWaypointFromCoordinatesActivity::class.java)
            .putExtra("coords.latlon", doubleArrayOf(28.272, -16.6425))
        // visible() attaches the window, so clicks, focus and dialogs act as they would on screen.
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java, intent).setup().visible().get()
        // The point given fills the fields of the default format (decimal degrees).
        assertEquals("28.272000", act.findViewById<EditText>(R.id.etLat).text.toString())
        assertEquals("-16.642500", act.findViewById<EditText>(R.id.etLon).text.toString())

        val fab = act.findViewById<View>(R.id.fabParse)
        fab.performClick()
        // The test waits for the parse result rather than reading it at once. With no name typed,
        // the parsed point gets "Default_GPS".
        waitFor { fab.isSelected && act.findViewById<TextView>(R.id.tvName).text.isNotEmpty() }
        assertEquals("Default_GPS", act.findViewById<TextView>(R.id.tvName).text.toString())

        // Selected, the button asks for a name; the dialog's OK saves it with the address given.
        fab.performClick()
        // Calls the dialog callback directly with request code 124, the name and the description
        // the user would type, and an empty bundle.
        act.onDialogPositive(124, arrayOf("Teide", "summit"), Bundle())
        waitFor { act.isFinishing }
        // single() also proves that the save wrote exactly one matching row.
        val saved = WaypointDatabase.getInstance(app).queryWaypoints("itemType=0", null).single()
        assertEquals("Teide", saved.name)
        assertEquals("summit", saved.description)
        assertEquals(28.272, saved.latitude, 1e-6)
        assertEquals(-16.6425, saved.longitude, 1e-6)
    }

    @Test
    fun backWithAParsedPointAsksToSaveItAndKeepsTheScreen() {
        val intent = Intent(app, AddWaypointFromCoordinatesActivity::class.java)
            .putExtra("coords.latlon", doubleArrayOf(28.272, -16.6425))
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java, intent).setup().visible().get()
        val fab = act.findViewById<View>(R.id.fabParse)
        fab.performClick()
        waitFor { fab.isSelected }

        act.onBackPressed()
        // The confirm dialog is a fragment added by a posted transaction, so the looper must run
        // before it can be found.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(act.isFinishing)
        // The dialog is matched by its title argument, the unsaved_changes string.
        assertTrue(act.supportFragmentManager.fragments.any { it.arguments?.getString("title") == app.getString(R.string.unsaved_changes) })
    }

    @Test
    fun aUtmZoneBeyondTheSixtyIsRefused() {
        // The preference is committed before the activity is built, so the screen opens with the
        // UTM zone, easting and northing fields.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_def_coord_format", "pref_def_coords_utm").commit()
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().visible().get()
        // Zone 99 is beyond the 60 UTM zones, so parsing must refuse it even with a plausible
        // easting and northing.
        act.findViewById<EditText>(R.id.etUtmZone).setText("99X")
        act.findViewById<EditText>(R.id.etEasting).setText("500000")
        act.findViewById<EditText>(R.id.etNorthing).setText("3100000")

        val fab = act.findViewById<View>(R.id.fabParse)
        fab.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The error is set on the zone field itself, and the button stays unselected, so no point
        // was taken.
        assertEquals(app.getString(R.string.error_number), act.findViewById<EditText>(R.id.etUtmZone).error?.toString())
        assertTrue(!fab.isSelected)
    }

    /**
     * Native graphics mode makes the Canvas calls draw for real. The test has no assertion: it
     * passes as long as drawing the image after removing and re-adding its view throws nothing.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePreviewImageDrawsAgainWhenItsViewIsDetachedAndAttached() {
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().visible().get()
        val image = act.findViewById<ImageViewWRecycle>(R.id.ivPreview)
        image.setImageBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))
        val parent = image.parent as ViewGroup
        parent.removeView(image)
        parent.addView(image)
        image.draw(Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun mapPointSavedWithTypedNameAndDescription() {
        val intent = Intent(app, AddWaypointFromMapActivity::class.java)
            .putExtra(AddWaypointFromMapActivity.INTENT_EXTRA_KEY_WP, Waypoint("Cafe", 28.41, -16.55, 0L))
        val act = Robolectric.buildActivity(AddWaypointFromMapActivity::class.java, intent).setup().visible().get()
        assertEquals("Cafe", act.findViewById<EditText>(R.id.wp_name).text.toString())

        // The spaces are typed on purpose, and the saved name is expected trimmed to "Cafe Sol".
        act.findViewById<EditText>(R.id.wp_name).setText("  Cafe Sol ")
        act.findViewById<EditText>(R.id.wp_desc).setText("terrace")
        act.findViewById<View>(R.id.wp_btn_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(act.isFinishing)
        val saved = WaypointDatabase.getInstance(app).queryWaypoints("itemType=0", null).single()
        assertEquals("Cafe Sol", saved.name)
        assertEquals("terrace", saved.description)
        // Only the latitude is checked against the 28.41 passed in the intent's waypoint.
        assertEquals(28.41, saved.latitude, 1e-6)
    }

    @Test
    fun backOnAMapPointAsksFirstAndItsSaveStoresTheEdits() {
        val intent = Intent(app, AddWaypointFromMapActivity::class.java)
            .putExtra(AddWaypointFromMapActivity.INTENT_EXTRA_KEY_WP, Waypoint("Cafe", 28.41, -16.55, 0L))
        val act = Robolectric.buildActivity(AddWaypointFromMapActivity::class.java, intent).setup().visible().get()
        act.findViewById<EditText>(R.id.wp_name).setText("Cafe Sol")

        // An edited name makes Back open an alert dialog instead of finishing.
        act.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(act.isFinishing)
        // Answering Save in that dialog must store the edited name, not the "Cafe" the screen
        // opened with.
        ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.pressButton("Save")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Cafe Sol", WaypointDatabase.getInstance(app).queryWaypoints("itemType=0", null).single().name)
    }
}
