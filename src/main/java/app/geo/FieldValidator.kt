package app.geo

import android.widget.EditText

/**
 * Checks of form fields: a failing field shows the given message as its error.
 */
object FieldValidator {

    /**
     * True when [field] is empty (blank text counts as empty): it then shows [errorMsg] and, with
     * [requestFocus], takes the focus. A filled field has its error cleared.
     */
    @JvmStatic
    fun validateNotEmpty(field: EditText, errorMsg: String, requestFocus: Boolean): Boolean {
        if (field.text.isNullOrBlank()) {
            field.error = errorMsg
            if (requestFocus) field.requestFocus()
            return true
        }
        field.error = null
        return false
    }
}
