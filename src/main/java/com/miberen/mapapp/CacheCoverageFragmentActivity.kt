package com.miberen.mapapp

import android.os.Bundle
import android.provider.BaseColumns
import androidx.appcompat.app.AppCompatActivity
import app.routes.CachedMapRepository

/**
 * The screen for the coverage of a cached map: it reads the block id from the BaseColumns._ID extra (as
 * BulkDownloadFragment puts it) and shows the block's name; it closes when the block is gone.
 */
class CacheCoverageFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val blkId = intent.getLongExtra(BaseColumns._ID, -1L)
        val info = if (blkId == -1L) null else CachedMapRepository.getOrCreate(this).getBlockInfo(blkId)
        if (info == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_cached_map_screen)
        title = info.name
    }
}
