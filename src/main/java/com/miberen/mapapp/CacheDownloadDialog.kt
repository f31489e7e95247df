package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.lrt.DownloadController
import sensors.BoundingBox

/**
 * Asks ("msg") whether to download the tiles of the map's current layer inside "bbox" from zoom
 * "minz" to "maxz"; on yes the download runs as a background task.
 */
class CacheDownloadDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setMessage(args.getString("msg"))
            .setPositiveButton(android.R.string.ok) { _, _ -> startDownload(args) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun startDownload(args: Bundle) {
        val act = requireActivity()
        val bbox = BundleCompat.getParcelable(args, "bbox", BoundingBox::class.java) ?: return
        // the map's own layer, with the tile URL its tile-server lookup gave
        val layer = (act as BaseMapActivity2).mapView.tiledMapLayer ?: return
        val task = TileDownloadTask(act, layer, bbox, args.getInt("minz"), args.getInt("maxz"))
        if (!DownloadController(act).tryEnqueue(task)) {
            Toast.makeText(act, StringIds2.task_already_running, Toast.LENGTH_SHORT).show()
        }
    }
}
