package app.dialog2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment

/**
 * Shows the attributes of a search result (argument "stringMap", name to value), one
 * "name: value" line each, sorted by name.
 */
class SearchDetailsFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("UNCHECKED_CAST")
        val map = arguments?.let { BundleCompat.getSerializable(it, "stringMap", HashMap::class.java) } as? Map<String, String>
        val text = map.orEmpty().toSortedMap().entries.joinToString("\n") { (k, v) -> "$k: $v" }
        return AlertDialog.Builder(requireContext())
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
