/*
 * Inserts rows straight into the repository's blocks table, opens the cached-maps activity and
 * waits for its RecyclerView to show them. Deletion is driven by calling the
 * BulkDownloadFragment's onConfirm as the delete dialog would, with the map id under the blkDlId
 * key and a flag for deleting its tiles. The first test deletes with tiles and waits until no task
 * runs and the row is gone from the repository. The second deletes without tiles and checks that
 * the remaining row moves up and keeps its name after a tap on its thumbnail. The repository,
 * downloader and registry singletons are cleared after each test.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.routes.CacheDownloader
import app.routes.CachedMapRepository
import com.miberen.mapapp.lrt.TaskManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The list of downloaded maps: a stored map is shown, and deleting it with its tiles removes it. */
@RunWith(RobolectricTestRunner::class)
class CachedMapsListTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A default TestVariant is in place before any activity is created.
     */
    @Before
    fun variant() = ActivityRegistry.setInstance(ActivityRegistry.create(app, TestVariant()))

    @After
    fun close() {
        CachedMapRepository.clearInstance()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /**
     * Advances the main looper by 20 ms for up to 500 rounds, which is 10 s of looper time plus 5
     * s of real sleep. It returns as soon as done() holds. It never fails by itself, so the
     * assertions after each call do the checking.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun listsAStoredMapAndDeletesIt() {
        val repo = CachedMapRepository.getInstance(app)
        // insert returns the new row's id, which later names the map to delete.
        val id = repo.database.insert("blocks", null, ContentValues().apply {
            put("name", "Anaga"); put("minZoom", 10); put("maxZoom", 11); put("created", 1L)
            put("north", 28.6); put("east", -16.1); put("south", 28.4); put("west", -16.3)
        })
        val act = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java).setup().visible().get()
        val list = act.findViewById<RecyclerView>(android.R.id.list)
        idleUntil { list.childCount > 0 }
        assertEquals("Anaga", list.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString())

        // the delete dialog's answer with "delete cached tiles" set
        val fragment = act.supportFragmentManager.fragments.first { it is BulkDownloadFragment } as BulkDownloadFragment
        // Request code 1 and true for deleting tiles too. The bundle carries the id the dialog
        // would have been opened for.
        fragment.onConfirm(1, true, Bundle().apply { putLong("com.miberen.mapapp.blkDlId", id) })
        // The wait covers both the delete task finishing and the row leaving the table.
        idleUntil { TaskManager.currentTask == null && repo.getBlockInfo(id) == null }
        assertNull(repo.getBlockInfo(id))
    }

    @Test
    fun theMapLeftAfterADeleteCanStillBeTapped() {
        val repo = CachedMapRepository.getInstance(app)
        // Maps each name to its inserted id. The test does not assume the list order, so it reads
        // which name comes first and deletes by that name's id.
        val ids = listOf("Anaga", "Teno").associateWith { name ->
            repo.database.insert("blocks", null, ContentValues().apply {
                put("name", name); put("minZoom", 10); put("maxZoom", 11); put("created", 1L)
                put("north", 28.6); put("east", -16.1); put("south", 28.4); put("west", -16.3)
            })
        }
        val act = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java).setup().visible().get()
        val list = act.findViewById<RecyclerView>(android.R.id.list)
        idleUntil { list.childCount == 2 }
        val first = list.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString()
        val second = list.getChildAt(1).findViewById<TextView>(R.id.tv_name).text.toString()

        // the first map is deleted without its tiles; the second moves up
        val fragment = act.supportFragmentManager.fragments.first { it is BulkDownloadFragment } as BulkDownloadFragment
        // false removes only the entry and leaves its tiles in place.
        fragment.onConfirm(1, false, Bundle().apply { putLong("com.miberen.mapapp.blkDlId", ids.getValue(first)) })
        idleUntil { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals(second, row.findViewById<TextView>(R.id.tv_name).text.toString())
        // The tap goes to the row that moved up after the delete. Afterwards that row must still
        // show its own name.
        row.findViewById<View>(R.id.iv_thumb).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(second, list.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString())
    }
}
