package com.miberen.mapapp

import android.content.Context
import app.geo.closeQuietly

abstract class SQLiteDbCache<T : DatabaseProvider>(creator: (Context) -> T) : LazyValue<T>(creator) {

    @Synchronized
    fun closeDb() {
        // Nothing is closed when no provider is cached. The reset happens only after the close.
        cachedValue?.database?.closeQuietly()
        reset()
    }

    fun getCachedInstance(): T? = cachedValue

    /** Closes the store on leaving; it opens again when next asked for. */
    fun shutdown() = closeDb()

    /**
     * Closes the database and drops the cached store.
     */
    override fun clearInstance() {
        synchronized(this) { cachedValue?.database?.closeQuietly() }
        super.clearInstance()
    }
}
