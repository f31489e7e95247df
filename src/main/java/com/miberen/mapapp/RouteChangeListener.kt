package com.miberen.mapapp

/**
 * Hears the changes of the stored items like [TrackChangeListener]; a picker dialog also hands it
 * the item picked for its request code.
 */
interface RouteChangeListener : TrackChangeListener {

    /** The item [id] of kind [type] was picked for the request [reqCode]. */
    fun onChanged(type: TrackChangeListener.ChangeType, reqCode: Int, id: Long) {}
}
