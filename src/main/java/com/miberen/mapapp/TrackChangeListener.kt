package com.miberen.mapapp

/**
 * Told by the stores (tracks, routes, waypoints, downloaded map blocks) when their items change.
 * The stores call [onItemsChanged], [onItemsUpdated] and [onItemsDeleted]; by default these pass
 * the event on to the callback for the kind of item, so a listener overrides only what it needs.
 */
interface TrackChangeListener {

    enum class ChangeType { WAYPOINT, TRACK, ROUTE, BLK_DOWNLOAD, SHAPE }

    fun onItemsChanged(type: ChangeType, ids: LongArray) {
        when (type) {
            ChangeType.TRACK -> onTracksChanged(type, ids)
            ChangeType.ROUTE -> onRoutesChanged(type, ids)
            ChangeType.BLK_DOWNLOAD -> onBulkAction(type, ids)
            else -> onTrackChanged(type, ids)
        }
    }

    fun onItemsUpdated(type: ChangeType, ids: LongArray) = onItemsChanged(type, ids)

    fun onItemsDeleted(type: ChangeType, ids: LongArray) {
        when (type) {
            ChangeType.TRACK -> onTracksRemoved(type, ids)
            ChangeType.ROUTE -> onRoutesDeleted(type, ids)
            ChangeType.BLK_DOWNLOAD -> onBulkActionPosted(type, ids)
            else -> onItemsChanged(type, ids)
        }
    }

    fun onTracksChanged(type: ChangeType, ids: LongArray) {}

    fun onTracksRemoved(type: ChangeType, ids: LongArray) {}

    fun onRoutesChanged(type: ChangeType, ids: LongArray) {}

    fun onRoutesDeleted(type: ChangeType, ids: LongArray) {}

    fun onBulkAction(type: ChangeType, ids: LongArray) {}

    fun onBulkActionPosted(type: ChangeType, ids: LongArray) {}

    /** Waypoint (and other item) changes. */
    fun onTrackChanged(type: ChangeType, ids: LongArray) {}

    fun onChanged(type: ChangeType, ids: LongArray) {}
}
