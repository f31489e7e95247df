package model

import app.geo.Logger

/**
 * Notes the user's actions on stored items in the app's log: the item's name, the action's code
 * (16: deleted) and whether it was done.
 */
object ActionTracker {

    fun track(itemName: String?, action: Int, done: Boolean) {
        Logger.info("action $action on \"${itemName ?: ""}\"" + if (done) " done" else " not done")
    }
}
