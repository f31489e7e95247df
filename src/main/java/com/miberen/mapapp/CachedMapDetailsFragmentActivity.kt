package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.routes.CachedMapRepository

/**
 * The screen for the details of a cached map: it reads the block id from the "blk_id" extra (as
 * BulkDownloadFragment puts it) and shows the block's name; it closes when the block is gone.
 */
class CachedMapDetailsFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val blkId = intent.getLongExtra("blk_id", -1L)
        val info = if (blkId == -1L) null else CachedMapRepository.getOrCreate(this).getBlockInfo(blkId)
        if (info == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_cached_map_screen)
        title = info.name
    }
}
