package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The list of downloaded map areas: a [BulkDownloadFragment] filling the screen, given the
 * intent's extras ("selected_blkDlId") as arguments.
 */
class CachedMapsListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, BulkDownloadFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
