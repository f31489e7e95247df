/*
 * onCreateDialog builds an AlertDialog around the save-track layout. OK passes the three texts to
 * save, which hands them with -1L to TrackingActivity.startNewTrack when that is the host, and to
 * TrackingPermissionHelper.saveTrackToDatabase otherwise. Cancel only closes the dialog.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import java.util.Date

/**
 * Asks for the name, activity and description of the recorded track and saves it. In a
 * [TrackingActivity] saving ends the recording first and the discard button asks to delete the
 * recording; argument "hide_dscrd_bt" hides that button.
 */
class SaveTrackDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val content = View.inflate(ctx, R.layout.dlg_save_track, null)
        val etName = content.findViewById<EditText>(R.id.save_track_name)
        val etActivity = content.findViewById<EditText>(R.id.save_track_activity)
        val etDesc = content.findViewById<EditText>(R.id.save_track_desc)
        // The default name is set only on first creation, so a recreated dialog does not write
        // over the text restored into the fields.
        if (savedInstanceState == null) {
            val now = Date()
            // The default name is the locale's short date and time format, joined by a space.
            etName.setText(DateFormat.getDateFormat(ctx).format(now) + " " + DateFormat.getTimeFormat(ctx).format(now))
        }

        val builder = AlertDialog.Builder(ctx)
            .setTitle(R.string.save_track_title)
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                save(etName.text.toString(), etActivity.text.toString(), etDesc.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
        // A missing argument counts as false, so the discard button is shown by default; when the
        // host is not a TrackingActivity, tapping it does nothing.
        if (arguments?.getBoolean("hide_dscrd_bt", false) != true) {
            builder.setNeutralButton(R.string.save_track_discard) { _, _ ->
                (activity as? TrackingActivity)?.confirmStopRecording()
            }
        }
        return builder.create()
    }

    private fun save(name: String, trackActivity: String, desc: String) {
        val host = requireActivity()
        if (host is TrackingActivity) {
            host.startNewTrack(name, trackActivity, desc, -1L)
        } else {
            TrackingPermissionHelper.saveTrackToDatabase(host, name, trackActivity, desc, -1L)
        }
    }
}
