/*
 * Puts a TrackListFragment into the content view and hands it the starting intent's extras as its
 * arguments.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.TrackListFragment

/**
 * The list of stored tracks: a [TrackListFragment] filling the screen.
 */
class TrackListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the restored fragment is already there.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TrackListFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
