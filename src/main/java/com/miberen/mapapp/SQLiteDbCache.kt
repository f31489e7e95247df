package com.miberen.mapapp

import model.closeQuietly

abstract class SQLiteDbCache(creator: () -> DatabaseProvider) : LazyValue<DatabaseProvider>(creator) {

    @Synchronized
    fun closeDb() {
        // Nothing is closed when no provider is cached. The reset happens only after the close.
        getCachedValue()?.database?.let { closeQuietly(it) }
        reset()
    }
}
