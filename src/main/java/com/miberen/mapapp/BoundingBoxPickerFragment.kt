package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import sensors.BoundingBox

/**
 * Dialog that asks for a bounding box (north, west, south, east in degrees). The box goes to the
 * target fragment's [BoundingBoxListener] and, when the argument "reqKey" is given, as the
 * fragment result "bbox" under that key to the fragment that opened the picker.
 */
class BoundingBoxPickerFragment : DialogFragment() {

    interface BoundingBoxListener {
        fun onBBoxChanged(bbox: BoundingBox?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = layoutInflater.inflate(R.layout.dlg_bbox_picker, null)
        val fields = listOf(R.id.et_bbox_north, R.id.et_bbox_west, R.id.et_bbox_south, R.id.et_bbox_east)
            .map { v.findViewById<EditText>(it) }
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(R.string.bbox_picker_title)
            .setView(v)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val (n, w, s, e) = fields.map { it.text.toString().trim().toDoubleOrNull() }
                // Latitudes within +-90, longitudes within +-180, north above south; west may lie
                // east of east (a box across the date line).
                val ok = listOf(n to 90.0, w to 180.0, s to 90.0, e to 180.0)
                    .all { (value, limit) -> value != null && value >= -limit && value <= limit } && n!! > s!!
                if (!ok) {
                    fields.forEach { it.error = getString(R.string.bbox_picker_invalid) }
                    return@setOnClickListener
                }
                deliver(BoundingBox(n!!, e!!, s!!, w!!))
                dismiss()
            }
        }
        return dlg
    }

    private fun deliver(bbox: BoundingBox) {
        @Suppress("DEPRECATION")
        (targetFragment as? BoundingBoxListener)?.onBBoxChanged(bbox)
        arguments?.getString("reqKey")?.let { key ->
            // Shown as a dialog of a fragment, the picker sits in that fragment's child manager;
            // the opener listens in its own (parent) manager.
            (parentFragment?.parentFragmentManager ?: parentFragmentManager)
                .setFragmentResult(key, bundleOf("bbox" to bbox))
        }
    }
}
