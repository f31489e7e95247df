/*
 * Tests background tasks over map blocks: rows inserted straight into the repository's "blocks"
 * table, with 10-byte tile files under cacheDir/tc/osm. TrackPointBuilder deletes block a but
 * keeps the tiles that the intersecting block b still covers. BlockActionTask then recounts b's
 * tiles against the files on disk. Each task goes through TaskManager, and run() waits for the
 * manager to be free before the test reads the database. Setup installs an ActivityRegistry built
 * with TestVariant, and teardown clears it along with the repository and downloader singletons.
 */
package tasks

import android.content.ContentValues
import android.os.Looper
import app.routes.CacheDownloader
import app.routes.CachedMapRepository
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.TestVariant
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.lrt.TaskManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensors.BoundingBox
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BlockTasksTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val repo = CachedMapRepository.getInstance(ctx)
    private val cacheDir = File(ctx.cacheDir, "tc/osm")
    private val tileMath = TileMath()

    @Before
    fun variant() = ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant()))

    @After
    fun close() {
        CachedMapRepository.clearInstance()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /**
     * Inserts a block row directly, with its bounds, zoom range and tile path, and returns the new
     * row id used as the block id.
     */
    private fun block(box: BoundingBox, zMin: Int, zMax: Int): Long = repo.database.insert("blocks", null, ContentValues().apply {
        put("name", "b$zMin"); put("tcCachePath", cacheDir.path); put("minZoom", zMin); put("maxZoom", zMax)
        put("north", box.north); put("east", box.east); put("south", box.south); put("west", box.west)
        put("created", System.currentTimeMillis())
    })

    /** The tile files of [box] at [zoom], written when [create]. */
    private fun tiles(box: BoundingBox, zoom: Int, create: Boolean): List<File> {
        val files = ArrayList<File>()
        for (x in tileMath.lonToTileX(box.west, zoom, 256)..tileMath.lonToTileX(box.east, zoom, 256))
            for (y in tileMath.latToTileY(box.north, zoom, 256)..tileMath.latToTileY(box.south, zoom, 256))
                files.add(File(cacheDir, "$zoom/$x/$y.png").apply { if (create) { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) } })
        return files
    }

    /**
     * Enqueues the task and waits for TaskManager.currentTask to clear. It then idles the main
     * looper so the finish callback reaches the listener before the listener is removed and any
     * error message fails the test.
     */
    private fun run(task: BackgroundTask) {
        var error: String? = null
        val listener = object : TaskManager.TaskListener {
            override fun onTaskStarted(task: BackgroundTask) {}
            override fun onTaskProgress(taskID: String, curProgress: Long, maxProgress: Long, prgMsg: CharSequence) {}
            override fun onTaskFinished(taskId: String, msg: String, isError: Boolean) { if (isError) error = msg }
        }
        TaskManager.addListener(listener)
        assertTrue(TaskManager.enqueue(task))
        while (TaskManager.currentTask != null) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        TaskManager.removeListener(listener)
        assertNull(error)
    }

    @Test
    fun deleteKeepsTilesOfIntersectingMapsThenRecount() {
        val whole = BoundingBox(28.6, -16.1, 28.2, -16.5)
        val part = BoundingBox(28.6, -16.1, 28.45, -16.25)
        val a = block(whole, 10, 11)
        val b = block(part, 11, 11)
        val all = tiles(whole, 10, true) + tiles(whole, 11, true)
        val shared = tiles(part, 11, false)
        // The shared tiles must be some but not all of the files, so a deletion that kept
        // everything or removed everything would both fail.
        assertTrue(shared.size in 1 until all.size)

        // Block a is deleted together with the list of blocks that intersect it, which is how b's
        // tiles are spared.
        run(TrackPointBuilder(ctx, repo.getBlockInfo(a)!!, repo.getIntersecting(a)))
        assertNull(repo.getBlockInfo(a))
        // All zoom-10 tiles and the zoom-11 tiles outside part are gone; only b's tiles remain.
        assertEquals(shared.toSet(), all.filter { it.exists() }.toSet())

        // b kept all its tiles; one lost afterwards is no longer counted as stored
        shared.first().delete()
        run(BlockActionTask(ctx, longArrayOf(b)))
        val info = repo.getBlockInfo(b)!!
        // tileCount still covers every tile in b's area. Only the n − 1 files on disk count as
        // stored, and at 10 bytes each they total (n − 1) × 10.
        assertEquals(shared.size.toLong(), info.tileCount)
        assertEquals(shared.size - 1L, info.skippedTiles + info.loadedTiles)
        assertEquals((shared.size - 1L) * 10, info.sizeBytes)
        assertFalse(shared.first().exists())
    }
}
