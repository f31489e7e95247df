package com.miberen.mapapp

/**
 * Process-wide state shared between screens: [flag] is set by a screen that deleted stored items
 * before it closes, so the screens shown again know their items changed.
 */
object AppSettings {

    @Volatile
    @set:JvmName("assignFlag")
    var flag: Boolean = false

    fun setFlag(value: Boolean) {
        flag = value
    }
}
