package com.miberen.mapapp

import android.os.Bundle
import app.geo.TrackingHelper
import com.miberen.mapapp.lrt.TaskManager

/**
 * The progress screen of a cached map's download, its block id in the "toRestart_blDlInfoId"
 * extra: when no download runs, that block's download is started again; a [CacheDownloadFragment]
 * shows the running one.
 */
class BulkDownloadProgressFragmentActivity : CachedMapScreenActivity("toRestart_blDlInfoId") {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing || savedInstanceState != null) return
        if (TaskManager.currentTask == null) {
            TrackingHelper.tryStart(this, intent.getLongExtra("toRestart_blDlInfoId", -1L), 4)
        }
        supportFragmentManager.beginTransaction().add(R.id.container, CacheDownloadFragment()).commit()
    }
}
