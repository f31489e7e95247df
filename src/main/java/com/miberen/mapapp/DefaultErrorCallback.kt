package com.miberen.mapapp

import android.content.Context
import android.widget.Toast

/**
 * The error callback used when the caller gives none: shows the failure as a toast, the server's
 * message if it sent one, else the kind of error.
 */
class DefaultErrorCallback(private val context: Context) : ErrorCallback {

    override fun onError(errorCode: ErrorCallback.ErrorCode, message: String?) {
        val text = message ?: context.getString(
            if (errorCode == ErrorCallback.ErrorCode.COMMUNICATION_ERROR) R.string.connection_error else R.string.unknown_error
        )
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
