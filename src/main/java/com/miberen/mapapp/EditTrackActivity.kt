/*
 * A host activity whose only job is to show the track options dialog, and which closes itself once
 * that dialog is gone for good.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog2.TrackOptionsFragment

/** Edits the name, description and activity of the track "trackId"; closes with the dialog. */
class EditTrackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog is added only on first creation. After recreation, the fragment manager
        // restores the dialog by itself.
        if (savedInstanceState == null) {
            TrackOptionsFragment().apply {
                // If the "trackId" extra is missing, the dialog receives -1 as "track_id".
                arguments = Bundle().apply { putLong("track_id", intent.getLongExtra("trackId", -1L)) }
            }.show(supportFragmentManager, "edit_track")
        }
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment) {
                // A configuration change also destroys the dialog before restoring it, so the
                // activity stays open in that case.
                if (f is TrackOptionsFragment && !isChangingConfigurations) finish()
            }
        }, false)
    }
}
