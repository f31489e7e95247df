package com.miberen.mapapp

/**
 * Launch actions the map screen carries out on start (extra "as_action"): locate the user, start a
 * track recording.
 */
object IntentActions {
    const val START_LOCATE_ME = "start_locate_me"
    const val START_TRACKRECORD = "start_trackrecord"

    val actions: Set<String> = setOf(START_LOCATE_ME, START_TRACKRECORD)
}
