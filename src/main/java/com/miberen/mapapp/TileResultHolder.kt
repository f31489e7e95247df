/*
 * Gathers error and warning texts for a tile under one title and joins them into a single message
 * for the user. Each add call replaces title with its own argument, so the last call wins, while
 * its message is appended to the matching list.
 */
package com.miberen.mapapp

import java.util.ArrayList
import java.util.HashMap

/**
 * Tiles with regular tiles may have various additional results e.g. warnings and errors.
 * This class aims to hold those information.
 */
class TileResultHolder {

    companion object {
    }

    var title: String? = null
        private set
    private var warnings = ArrayList<String>()
    private var errors = ArrayList<String>()
    private val extras = HashMap<Any, Any>()

    fun addError(title: String, errMsg: String) {
        this.title = title
        errors.add(errMsg)
    }

    fun addWarning(title: String, warnMsg: String) {
        this.title = title
        warnings.add(warnMsg)
    }

    /**
     * Build a message for user-feedback
     */
    fun buildMessage(): String {
        // All errors come before all warnings, each on its own line ending in a newline. With no
        // messages the result is an empty string.
        with(StringBuilder()) {
            if (errors.isNotEmpty()) {
                errors.forEach { errMsg ->
                    append("Error: ").append(errMsg).append("\n")
                }
            }
            if (warnings.isNotEmpty()) {
                warnings.forEach { s ->
                    append("Warning: ").append(s).append("\n")
                }
            }
            return toString()
        }
    }

    fun hasErrors(): Boolean {
        return errors.isNotEmpty()
    }

    fun hasMessages(): Boolean {
        return warnings.isNotEmpty() || errors.isNotEmpty()
    }

}
