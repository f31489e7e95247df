package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.routes.CachedMapRepository

/**
 * A screen about one cached map: it reads the block id from the extra [idExtra] (as BulkDownloadFragment puts it) and
 * shows the block's name; it closes when the block is gone.
 */
abstract class CachedMapScreenActivity(private val idExtra: String) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val blkId = intent.getLongExtra(idExtra, -1L)
        val info = if (blkId == -1L) null else CachedMapRepository.getOrCreate(this).getBlockInfo(blkId)
        if (info == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_cached_map_screen)
        title = info.name
    }
}
