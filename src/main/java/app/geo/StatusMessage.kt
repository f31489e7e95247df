package app.geo

import android.content.Context
import res.AppStrings

/** Abstract superclass implementing an incremental validation and status keeping. */
abstract class StatusMessage {
    /** Current status message ID.
     * @see .MESSAGE_NONE
     */
    private var state = MESSAGE_NONE

    /** Returns a message for the current state of the validated value.
     * @param ctx the Android context for getting a string resource
     */
    fun getMessage(ctx: Context): String? {
        // MESSAGE_NONE and any unknown state give null, so no message is shown.
        val strID = when (state) {
            MESSAGE_REQUIRED -> AppStrings.req_val
            MESSAGE_INVALID -> AppStrings.invalhlt
            MESSAGE_EMPTY -> AppStrings.empty_val
            else -> return null
        }
        return ctx.getString(strID)
    }

    protected fun setState(state: Int) {
        this.state = state
    }

    /**
     * Ermittelt, ob als Eingabe einer der leeren String-Inhalte [String.isBlank], oder null vorliegt
     */
    open fun validate(o: Any?): Boolean = when {
        // Null and blank strings both report MESSAGE_EMPTY; any other value, including
        // non-strings, passes here and subclasses add their own checks.
        o == null -> {
            state = MESSAGE_EMPTY
            false
        }
        o is String && o.isBlank() -> {
            state = MESSAGE_EMPTY
            false
        }
        else -> {
            state = MESSAGE_NONE
            true
        }
    }

    companion object {
        /** Constant for no message to be displayed. */
        const val MESSAGE_NONE = 0
        /** Message indicating that the value is required.  */
        const val MESSAGE_REQUIRED = 1
        /** Message indicating that the value is invalid.  */
        const val MESSAGE_INVALID = 2
        /**
         * Message indicating that the value is empty.
         */
        const val MESSAGE_EMPTY = 3
    }
}
