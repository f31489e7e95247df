/*
 * Builds a three-field form for one track, filled from the track database's record for "track_id".
 * The OK handler reads the fields back, writes them into that same record object and stores it,
 * then passes the three texts on to the target fragment. Cancel leaves both untouched. The record
 * is loaded once when the dialog is created.
 */
package app.dialog2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.routes.TrackDatabase

/**
 * Edits a track's name, description and activity (argument "track_id"; "fcsd" 0, 1 or 2 puts the
 * focus on name, description or activity). Saving writes them to the track database and hands
 * them as "name", "desc" and "activity" to the target fragment's onActivityResult.
 */
class TrackOptionsFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = requireArguments()
        // A missing "track_id" reads as -1; when getTrackInfo gives no record, all three fields
        // start empty.
        val trackId = args.getLong("track_id", -1L)
        val db = TrackDatabase.getOrCreate(ctx)
        val info = db.getTrackInfo(trackId)
        val fields = listOf(
            EditText(ctx).apply { hint = "Name"; setText(info?.name) },
            EditText(ctx).apply {
                hint = "Description"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                setText(info?.description)
            },
            EditText(ctx).apply { hint = "Activity"; setText(info?.activity) }
        )
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            fields.forEach { addView(it) }
        }
        // Out-of-range indexes are clamped, e.g. 5 focuses the activity field and -1 the name
        // field.
        fields[args.getInt("fcsd", 0).coerceIn(0, 2)].requestFocus()
        return AlertDialog.Builder(ctx)
            .setView(form)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = fields[0].text.toString()
                val desc = fields[1].text.toString()
                val activity = fields[2].text.toString()
                // With no record nothing is stored, but the typed texts still go to the target
                // fragment below.
                if (info != null) {
                    info.name = name
                    info.description = desc
                    info.activity = activity
                    db.updateTrack(info)
                }
                @Suppress("DEPRECATION")
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().apply {
                    putExtra("name", name)
                    putExtra("desc", desc)
                    putExtra("activity", activity)
                })
            }
            .create()
    }
}
