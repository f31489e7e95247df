package app.dialog2

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import theme.ProgressIds
import theme.ProgressLayout

/**
 * Dialog showing a message and/or a progress bar.
 */
open class ProgressAlertDialogFragment : ConfirmDialog() {

    protected lateinit var progressBar: ProgressBar
    private lateinit var tvPrg: TextView
    protected lateinit var tvPgr0: TextView
    protected lateinit var tvPgr1: TextView

    override fun buildDialog(args: Bundle?, builder: AlertDialog.Builder) {
        layoutInflater.inflate(ProgressLayout.dialog_progress, null).also {
            progressBar = it.findViewById(ProgressIds.progress_bar)
            tvPrg = it.findViewById(ProgressIds.tv_prg)
            tvPgr0 = it.findViewById(ProgressIds.tv_pgr0)
            tvPgr1 = it.findViewById(ProgressIds.tv_pgr1)

            args?.let { bndl ->
                if (bndl.containsKey("msg")) {
                    // The builder message is cleared so "msg" appears only in tvPrg, not twice.
                    builder.setMessage(null)
                    tvPrg.text = bndl.getString("msg")
                }
            }

            // Subclasses that return true keep the progress bar's mode from the layout; otherwise
            // it is made indeterminate.
            if (!hasCustomView(args, builder, it)) {
                progressBar.isIndeterminate = true
            }
            // Set after the hook so a subclass can still adjust the inflated view first.
            builder.setView(it)
        }
    }

    /**
     * Override if you need to do stuff with the custom view.
     *
     * @param args parsed args
     * @param builder builder
     * @param customView the view inflated.
     * @return Default is false.
     */
    @Suppress("UNUSED_PARAMETER")
    protected open fun hasCustomView(args: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean {
        return false
    }
}
