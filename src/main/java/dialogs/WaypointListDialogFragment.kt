package dialogs

import android.app.Dialog
import android.content.ContentValues
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.routes.WaypointDatabase
import com.miberen.mapapp.R

/**
 * Lists the waypoint folders (argument "show_folders") with the top level first, the folder of
 * waypoint "wpId" checked; picking one moves the waypoint into it.
 */
class WaypointListDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = requireArguments()
        val wpId = args.getLong("wpId", -1L)
        val db = WaypointDatabase.getOrCreate(ctx)
        val folders = if (args.getBoolean("show_folders", false))
            db.queryWaypoints("itemType=?", arrayOf("1"), "name") else arrayListOf()

        // Folder id -1 is the top level.
        val ids = longArrayOf(-1L) + folders.map { it.id }.toLongArray()
        val names = arrayOf(getString(R.string.screens_top_level)) + folders.map { it.name ?: "" }
        val current = db.getWaypoint(wpId)?.parentId ?: -1L

        return AlertDialog.Builder(ctx)
            .setTitle(R.string.screens_folder)
            .setSingleChoiceItems(names, ids.indexOf(current).coerceAtLeast(0)) { dialog, which ->
                if (ids[which] != current) {
                    db.update(wpId, ContentValues().apply { put("parentId", ids[which]) })
                }
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
