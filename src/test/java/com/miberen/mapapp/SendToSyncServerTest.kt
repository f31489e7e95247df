/*
 * Runs the waypoint list screen against a local SyncServer and checks the send-to-sync path end to
 * end. With a session token in the sync preferences, the selected waypoint is posted, and the
 * global id the server assigns is shown, stored on the waypoint and recorded as a row in sync.db.
 * Without a token, or with one the server did not issue, only an error toast appears, and neither
 * the server nor sync.db receives anything. setUp and tearDown start and stop the server and clear
 * the registry, store and database instances between tests.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import app.dialog2.ConfirmDialog
import app.routes.WaypointDatabase
import app.sync.SyncClient
import app.sync.SyncStore
import com.miberen.mapapp.ui.ProgressDialogFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import sensors.Waypoint
import syncserver.SyncServer

/** Job 33: a waypoint is sent to the sync server (the stand-in), which answers its global id. */
@RunWith(RobolectricTestRunner::class)
class SendToSyncServerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use calls getOrCreate again and picks up a new database after tearDown's
     * clearInstance.
     */
    private val db get() = WaypointDatabase.getOrCreate(app)
    private lateinit var server: SyncServer

    @Before
    fun setUp() {
        installPlayStore()
        ActivityRegistry.clearInstance()
        hostTrackingService()
        server = SyncServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
        SyncStore.clearInstance()
        WaypointDatabase.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /** Stores the session token where the app's sign-in keeps it. */
    private fun signIn(token: String) {
        // commit writes synchronously, so the token is in place before the send reads it.
        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("sesstok", token).commit()
    }

    private fun open() = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup().visible().get()

    /**
     * Collects the text of every TextView in the tree, depth first, so messages are found wherever
     * they appear.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun syncRows(): List<List<Long>> {
        val sync = SQLiteDatabase.openDatabase(app.getDatabasePath("sync.db").path, null, SQLiteDatabase.OPEN_READONLY)
        // Each row becomes a list of its five columns read as longs; the sequence ends when the
        // cursor has no more rows, and the database is closed after the cursor.
        return sync.rawQuery("SELECT item_type, global_sync_id, local_item_id, change_type, sync_dir FROM sync", null).use { c ->
            generateSequence { if (c.moveToNext()) (0 until 5).map { c.getLong(it) } else null }.toList()
        }.also { sync.close() }
    }

    @Test
    fun theSendActionStoresTheGlobalIdTheServerAssigns() {
        signIn(server.openSession())
        val wpId = db.addWaypoint(Waypoint("Harbour", 28.4, -16.3, 2L))
        val act = open()
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as WaypointListFragment
        val list = frag.listView()
        waitFor { list.adapter?.count == 1 }
        // A long click on the only row starts the selection action mode whose menu holds the sync
        // items pressed below.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, wpId)
        val mode = actionModeOf(AbstractSelectableListFragment::class.java, frag)

        mode.menu.press("Send to the sync server")
        waitFor { texts(act.window.decorView).any { it.startsWith("Item created with global id") } }

        // The first item the server received has id 1, which is also the global id shown and
        // stored.
        val sent = server.item(1)!!
        assertEquals(listOf("waypoint", wpId, "Harbour"), listOf(sent.getString("type"), sent.getLong("inst_local_id"), sent.getJSONArray("waypoints").getJSONObject(0).getString("name")))
        assertTrue("Item created with global id 1" in texts(act.window.decorView))
        assertEquals(1L, db.getWaypoint(wpId)!!.cloudId)
        // Exactly one sync row: item type 0, global id 1, the waypoint's local id, change type 0
        // and direction 0.
        assertEquals(listOf(listOf(0L, 1L, wpId, 0L, 0L)), syncRows())
        assertTrue(act.supportFragmentManager.fragments.none { it is ProgressDialogFragment })

        // "Sync JSON" shows the JSON the selection is sent as.
        mode.menu.press("Sync JSON")
        waitFor { act.supportFragmentManager.fragments.any { it is ConfirmDialog && it.requireArguments().getString("msg")!!.contains("Harbour") } }
        mode.menu.press("Delete the first waypoint")
        waitFor { db.getWaypoint(wpId) == null }
    }

    @Test
    fun withoutAValidSessionTheErrorIsShownAndNothingRecorded() {
        val act = open()
        val item = JSONObject().put("type", "waypoint").put("inst_local_id", 5L)
        val noResult = object : SyncClient.ResultCallback() {
            // Any delivered result fails the test, since both sends below must end in an error.
            override fun onGlobalId(globalId: Long) = throw AssertionError("no result expected")
        }

        // no token stored: no request, "Not signed in."
        SyncClient(act).sendItem(act, AppResourceIds.waypoint_sync, item, noResult)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Not signed in.", ShadowToast.getTextOfLatestToast())
        assertNull(server.item(1))

        // a token the server did not issue: its error message is shown and no change recorded
        ShadowToast.reset()
        signIn("expired")
        SyncClient(act).sendItem(act, AppResourceIds.waypoint_sync, item, noResult)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid session token", ShadowToast.getTextOfLatestToast())
        assertNull(server.item(1))
        // Besides the server holding no item, no sync row was written and no progress dialog is
        // left open.
        assertEquals(emptyList<List<Long>>(), syncRows())
        assertTrue(act.supportFragmentManager.fragments.none { it is ProgressDialogFragment })
    }
}
