/*
 * Covers the start activity's road to the map screen: licence acceptance, choice of a storage
 * root, a geo link, and a billing check that fails once. Each test builds the start activity,
 * pumps the main looper while its background checks finish, and reads the intent it started. setUp
 * registers free space on the shadow file system. The registry singleton is cleared before and
 * after each test, and the billing state is reset after each test.
 */
package com.miberen.mapapp

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialog2.CacheDirDialog
import app.dialog2.CacheRootDialog
import com.android.billingclient.api.BillingStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import sensors.GeoPoint
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapAppStartTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the default preferences again instead of keeping one instance
     * from construction.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        installPlayStore()
        ActivityRegistry.clearInstance()
        // The device's storage has room (Robolectric's file systems report none by default).
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19)
    }

    @After
    fun tearDown() {
        ActivityRegistry.clearInstance()
        BillingStandIn.reset()
    }

    /** Runs the main looper (and lets the start-up checks work in the background) until [done]. */
    private fun settle(done: () -> Boolean) {
        // Five-second cap; when it passes, settle returns without failing, and the caller's next
        // step is the one that fails.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last drain so that work posted by the step that made done() true also runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The peek leaves the intent in place and the getter then takes it off the queue, so a later
     * call sees the next started activity.
     */
    private fun startedAfter(act: FragmentActivity): Intent {
        settle { shadowOf(act).peekNextStartedActivity() != null }
        return shadowOf(act).nextStartedActivity
    }

    /**
     * reified T lets the lambda test the runtime class; single() fails if more than one such
     * dialog is present.
     */
    private inline fun <reified T : DialogFragment> dialogIn(act: FragmentActivity): T {
        settle { act.supportFragmentManager.fragments.any { it is T } }
        return act.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    @Test
    fun firstStartShowsTheLicenceThenTheStorageRootThenTheMap() {
        val act = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().get()
        // Without the accepted flag the activity opens on the licence fragment tagged "lic".
        assertTrue(act.supportFragmentManager.findFragmentByTag("lic") is LicenseFragment)

        act.findViewById<View>(R.id.lic_accept).performClick()
        assertTrue(prefs.getBoolean("lic.accepted", false))

        // Row 0 of the root dialog is expected to be the app's external files folder, as the later
        // assertion on sdcard.cache.root shows.
        val rootDialog = dialogIn<CacheRootDialog>(act)
        (rootDialog.dialog as AlertDialog).listView.performItemClick(null, 0, 0)
        val map = startedAfter(act)

        assertEquals(app.getExternalFilesDir(null)!!.absolutePath, prefs.getString("sdcard.cache.root", null))
        assertEquals(TeneriffaMapsActivity::class.java.name, map.component!!.className)
        // frst.strt marks the first start; the later-start test checks that it is absent.
        assertTrue(map.getBooleanExtra("frst.strt", false))
    }

    @Test
    fun laterStartGoesStraightToTheMapCentredOnAGeoLinkAndBillingAnswersUnpaid() {
        prefs.edit().putBoolean("lic.accepted", true).commit()
        // geo:28.3,-16.5?z=12 is expected to become the map's start location; only the latitude
        // and longitude are checked, not the zoom.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("geo:28.3,-16.5?z=12"), app, MapAppStartActivity2::class.java)
        val act = Robolectric.buildActivity(MapAppStartActivity2::class.java, link).setup().get()
        assertNull(act.supportFragmentManager.findFragmentByTag("lic"))

        val map = startedAfter(act)
        assertEquals(TeneriffaMapsActivity::class.java.name, map.component!!.className)
        assertFalse(map.hasExtra("frst.strt"))
        val centre = map.getParcelableExtra<GeoPoint>("map_start_location")!!
        assertEquals(28.3, centre.latitude, 1e-9)
        assertEquals(-16.5, centre.longitude, 1e-9)

        // Billing answers that the user is not pro, and the storage helper reports no licence
        // either.
        assertFalse(ActivityRegistry.get(app).getBillingManager(app).isProUser(app))
        assertFalse(AppStorageHelper.isLicensed(app))
    }

    @Test
    fun billingErrorShowsTheErrorDialogWhoseContinueRetries() {
        prefs.edit().putBoolean("lic.accepted", true).commit()
        var calls = 0
        // The first initialize call reports ERROR and every later one OK; calls counts the
        // attempts, and the test expects exactly two.
        val failingOnce = object : BillingManager() {
            override fun beAvailable(ctx: android.content.Context) = true
            override fun isProUser(ctx: android.content.Context) = false
            override fun initialize(application: android.app.Application, listener: InitListener?) {
                calls++
                val status = if (calls == 1) InitResult.Status.ERROR else InitResult.Status.OK
                listener?.onInitFinished(InitResult(status, "store not reachable"))
            }
        }
        // The registry subclass hands out this billing manager in place of its own.
        ActivityRegistry.setInstance(object : ActivityRegistry(app, TeneriffaMapAppSpecifics()) {
            override fun getBillingManager(application: android.app.Application) = failingOnce
        })
        val act = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().get()

        // The error dialog is the only DialogFragment expected. Its positive button retries the
        // initialisation, which then succeeds and lets the start continue to the map.
        val errorDialog = dialogIn<DialogFragment>(act).dialog as android.app.AlertDialog
        errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val map = startedAfter(act)

        assertEquals(2, calls)
        assertEquals(TeneriffaMapsActivity::class.java.name, map.component!!.className)
    }
}
