package com.miberen.mapapp

import android.os.Bundle

/**
 * The screen for the details of a cached map, its block id in the "blk_id" extra: a
 * [BlockDownloadPreviewFragment] shows the block on the map.
 */
class CachedMapDetailsFragmentActivity : CachedMapScreenActivity("blk_id") {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing || savedInstanceState != null) return
        val fragment = BlockDownloadPreviewFragment().apply {
            arguments = Bundle().apply { putLong("_id", intent.getLongExtra("blk_id", -1L)) }
        }
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
    }
}
