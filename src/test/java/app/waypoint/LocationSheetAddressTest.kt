/*
 * Robolectric end-to-end test of the map activity. setUp grants location permission, enables GPS,
 * reports internet and starts local geocoder and tile servers before the activity is built. The
 * test then simulates a fix, taps the centre of the map and presses "Add waypoint" on the bottom
 * sheet. Finally it checks the waypoint in the intent of the activity that starts. tearDown stops
 * both servers and the hosted tracking service and clears the singletons.
 */
package app.waypoint

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import app.routes.WaypointDatabase
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.TeneriffaMapsActivity
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.hostTrackingService
import com.miberen.mapapp.installPlayStore
import com.miberen.mapapp.pressButton
import com.miberen.mapapp.simulateFix
import com.miberen.mapapp.waitFor
import geocoder.GeocoderServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import sensors.Waypoint
import java.time.Duration
import tileserver.TileServer

/** The location sheet's "add waypoint here": online, the point is named by its reverse-geocoded address. */
@RunWith(RobolectricTestRunner::class)
class LocationSheetAddressTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: TrackingService.TrackingBinder
    private lateinit var server: GeocoderServer
    // online, the map looks its layer's tile server up: the tile-server stand-in answers
    private lateinit var tiles: TileServer

    @Before
    fun setUp() {
        installPlayStore()
        ActivityRegistry.clearInstance()
        // Registers root storage stats: 2^20 blocks in total, of which 2^19 are free and 2^19
        // available.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The tracking service is hosted before the activity starts, so it can be bound.
        service = hostTrackingService()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        server = GeocoderServer.start()
        tiles = TileServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
        tiles.stop()
        service.stop()
        ActivityRegistry.clearInstance()
        WaypointDatabase.clearInstance()
    }

    @Test
    fun theNewWaypointHereIsNamedByTheAddressOfTheFix() {
        val intent = Intent(app, TeneriffaMapsActivity::class.java).putExtra("as_action", "start_locate_me")
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, intent).setup().visible().get()
        // Lets two seconds of main-looper time pass so the start-up work posted to it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // "locate me" starts once the map has loaded its layer in the background.
        waitFor { map.mapView.tiledMapLayer != null }
        // A fix about 60 m from the Auditorio de Tenerife.
        simulateFix(28.4569, -16.2520)
        shadowOf(Looper.getMainLooper()).idle()
        map.mapView.drawToBitmapAtCenter(Bitmap.createBitmap(map.mapView.width, map.mapView.height, Bitmap.Config.ARGB_8888))
        // A tap at the centre of the view; the sheet it opens is looked up next by its tag.
        map.onSingleTapConfirmed(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, map.mapView.width / 2f, map.mapView.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as WaypointInfoFragment

        sheet.requireView().pressButton("Add waypoint")

        var started: Intent? = null
        // Polls until the activity has recorded a started intent and keeps that intent.
        waitFor { shadowOf(map).nextStartedActivity?.also { started = it } != null }
        assertEquals(AddWaypointFromMapActivity::class.java.name, started!!.component!!.className)
        @Suppress("DEPRECATION")
        val wp = started!!.getParcelableExtra<Waypoint>("wp")!!
        // The name must be the address the local geocoder returns for the fix, and the latitude
        // the fix's own.
        assertEquals("Avenida de la Constitución 1, Cabo Llanos, Santa Cruz de Tenerife, Spain", wp.name)
        assertEquals(28.4569, wp.latitude, 1e-9)
    }
}
