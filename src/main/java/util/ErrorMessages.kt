package util

import app.geo.ErrorFormatter

/** The text a user is shown for this failure. */
fun Throwable.toErrorMessage(): String = ErrorFormatter.format(this)
