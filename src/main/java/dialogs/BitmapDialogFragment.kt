/*
 * A dialog with only an OK button that shows one bitmap in an ImageView.
 */
package dialogs

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** Shows the bitmap passed as argument "bmp" (e.g. a capture of a map). */
class BitmapDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // requireArguments throws when the fragment has no arguments; a bundle without the bitmap
        // gives null and an empty view.
        @Suppress("DEPRECATION")
        val bmp = requireArguments().getParcelable<Bitmap>("bmp")
        return AlertDialog.Builder(ctx)
            .setView(ImageView(ctx).apply {
                // Lets the view take the bitmap's aspect ratio.
                adjustViewBounds = true
                setImageBitmap(bmp)
            })
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
