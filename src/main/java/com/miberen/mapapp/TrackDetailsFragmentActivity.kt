package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one track's details: a [TrackDetailFragment] filling the screen, given the intent's
 * extras ("trackId") as arguments.
 */
class TrackDetailsFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TrackDetailFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
