package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog2.ConfirmDialog
import app.routes.TrackDatabase

/**
 * Shows one track's details: a [TrackDetailFragment] filling the screen, given the intent's
 * extras ("trackId") as arguments. The fragment's confirmed Delete (action 4) comes here: the
 * track leaves the store and the screen closes.
 */
class TrackDetailsFragmentActivity : AppCompatActivity(), ConfirmDialog.ConfirmListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TrackDetailFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    override fun onConfirm(actionCode: Int) {
        if (actionCode != 4) return
        TrackDatabase.getOrCreate(this).deleteTrack(intent.getLongExtra("trackId", -1L))
        finish()
    }
}
