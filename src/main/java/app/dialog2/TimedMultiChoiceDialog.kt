package app.dialog2

import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * A [MultiChoiceDialog] that closes itself after [AUTO_CLOSE_MS] when the argument "timed" is set,
 * so a running recording's screen is not left covered; the string "autoCloseResId" is then shown.
 */
class TimedMultiChoiceDialog : MultiChoiceDialog() {

    private val handler = Handler(Looper.getMainLooper())

    private val autoClose = Runnable {
        if (isAdded) {
            val msgId = arguments?.getInt("autoCloseResId", 0) ?: 0
            if (msgId != 0) Toast.makeText(requireContext(), msgId, Toast.LENGTH_SHORT).show()
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        if (arguments?.getBoolean("timed", false) == true) handler.postDelayed(autoClose, AUTO_CLOSE_MS)
    }

    override fun onStop() {
        handler.removeCallbacks(autoClose)
        super.onStop()
    }

    companion object {
        const val AUTO_CLOSE_MS = 15_000L
    }
}
