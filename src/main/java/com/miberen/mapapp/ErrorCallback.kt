package com.miberen.mapapp

/**
 * Told when a request to one of the app's services fails.
 */
fun interface ErrorCallback {

    fun onError(errorCode: ErrorCode, message: String?)

    enum class ErrorCode {
        NONE,
        COMMUNICATION_ERROR,
        NOT_SIGNED_IN,
        OTHER
    }
}
