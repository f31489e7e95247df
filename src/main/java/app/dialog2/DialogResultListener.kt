package app.dialog2

import android.content.Intent

/**
 * Receives the results that come back to an activity from the screens it started (dispatched by
 * ActivityResults.handleResult) and the values picked in its multi-choice dialogs.
 */
interface DialogResultListener : MultiChoiceListener {

    /** A result with its result code, e.g. from a share or print screen. */
    fun onActivityResultPrint(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onChoicesSelected(actionCode: Int, selected: IntArray) = onRetvalsSelected(actionCode, selected)

    /** The values picked in a multi-choice dialog. */
    fun onRetvalsSelected(actionCode: Int, selected: IntArray) {}
}
