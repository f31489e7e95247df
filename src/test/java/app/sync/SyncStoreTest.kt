/*
 * Robolectric test of SyncStore. A recorded change is read back by opening sync.db read-only, and
 * the session token is read from the "sync" preferences. The singleton is cleared at the end of
 * the test.
 */
package app.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun changesAreRecordedAndTheTokenReadFromPreferences() {
        val store = SyncStore.getOrCreate(ctx)
        store.recordChange(2, 900L, 17L, 1, 1234L, 0)
        // Opens the database directly, bypassing the store, to check the raw column values.
        val db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("sync.db").path, null, SQLiteDatabase.OPEN_READONLY)
        db.rawQuery("SELECT item_type, global_sync_id, local_item_id, change_type, change_time, sync_dir FROM sync", null).use { c ->
            c.moveToFirst()
            // The six arguments to recordChange must land in these six columns, in the same order.
            assertEquals(listOf(2L, 900L, 17L, 1L, 1234L, 0L), (0 until 6).map { c.getLong(it) })
        }
        db.close()

        // no token stored: read again on each call; once stored it is kept
        assertNull(store.getSessionToken())
        ctx.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("sesstok", "abc").commit()
        assertEquals("abc", store.getSessionToken())
        ctx.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("sesstok", "new").commit()
        assertEquals("abc", store.getSessionToken())
        SyncStore.clearInstance()
    }
}
