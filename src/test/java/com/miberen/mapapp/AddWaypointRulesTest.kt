/*
 * Checks the rules behind the add-waypoint screens. With a variant whose license check fails, a
 * database holding one created entry and nine waypoints is still under the limit. A tenth waypoint
 * reaches the limit, and the check then posts a dialog that states the limit. The coordinate
 * formats must come in Type.index order, and the coordinate system library must tell lat/lon
 * systems from projected ones. The database and registry singletons are cleared after each test.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.geo.CoordFormatManager
import app.routes.WaypointDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import sensors.Waypoint
import util.CoordTypeInfo

/** The rules the add-waypoint screens rest on: the waypoint limit, the format list, the reference systems. */
@RunWith(RobolectricTestRunner::class)
class AddWaypointRulesTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        // Both are singletons. Clearing them stops the next test from seeing this test's waypoints
        // or variant.
        WaypointDatabase.clearInstance()
        ActivityRegistry.clearInstance()
    }

    @Test
    fun unlicensedStoreStopsAtTenWaypoints() {
        // A license check that returns false is what puts the waypoint limit in force.
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, object : TestVariant() {
            override fun getAdsProvider(ctx: Context): AdsProvider = object : AdsProvider {
                override fun checkLicense(ctx: Context) = false
            }
        }))
        val db = WaypointDatabase.getInstance(ctx)
        db.addWaypoint(WaypointDatabase.createWaypoint(ctx, "folder"))
        // With the entry made above, this gives ten entries but nine plain waypoints, and the
        // check that follows expects room left.
        repeat(9) { db.addWaypoint(Waypoint("wp$it", 28.0, -16.0, 0L)) }
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Folders don't count: nine waypoints still leave room.
        assertFalse(AppStorageHelper.checkWaypointLimit(act))

        db.addWaypoint(Waypoint("wp9", 28.0, -16.0, 0L))
        assertTrue(AppStorageHelper.isWaypointLimitReached(ctx))
        assertTrue(AppStorageHelper.checkWaypointLimit(act))
        // The dialog comes through a fragment transaction that is not committed at once, so the
        // main looper runs before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The prompt about the limit is shown instead of saving, and names it.
        val prompt = act.supportFragmentManager.fragments.single() as UrlActionDialogFragment
        assertTrue(prompt.requireArguments().getString("msg")!!.startsWith("The free version keeps up to 10 waypoints."))
    }

    @Test
    fun formatsListedInTypeIndexOrderAndReferenceSystems() {
        val formats = CoordFormatManager(ctx).getCoordTypes()
        // The coordinate screen selects a format's spinner row by its Type.index.
        formats.forEachIndexed { i, f -> assertEquals(i, f.type.index) }
        val utm = CoordFormatManager(ctx).getCoordTypeInfo(CoordTypeInfo.Type.UTM)!!
        assertFalse(utm.isLatLon)
        assertEquals(-1, utm.projId)

        val lib = CoordSystemLibrary.getInstance()
        assertTrue(lib.isLatLonProjection(4326))
        // EPSG 27700 is a projected system, and its proj4 definition is a transverse Mercator.
        assertFalse(lib.isLatLonProjection(27700))
        assertTrue(lib.getProj4Definition(27700)!!.contains("+proj=tmerc"))
    }
}
