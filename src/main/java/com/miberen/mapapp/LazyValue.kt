package com.miberen.mapapp

import android.content.Context

/**
 * A class to lazy init a value.
 */
abstract class LazyValue<T : Any>(private val factory: ((Context) -> T)) {

    @Volatile
    var cachedValue: T? = null
        private set

    private var creator: ((Context) -> T)? = factory

    /**
     * Hook for subclasses, does nothing by default.
     */
    open fun reset() {}

    /**
     * Get or create the current value for the given parameter.
     */
    open fun getOrCreate(p: Context): T {
        // Double-checked locking: the volatile read skips the lock once a value exists, and the
        // second check inside the lock makes the creator run at most once.
        return this.cachedValue ?: synchronized(this) {
            return if (this.cachedValue == null) {
                val o = creator!!.invoke(p)
                this.cachedValue = o
                // The creator is dropped after its first use; if it throws, it is kept and runs
                // again on the next call.
                creator = null
                o
            } else {
                this.cachedValue!!
            }
        }
    }

    fun getInstance(p: Context): T = getOrCreate(p)

    operator fun get(p: Context): T = getOrCreate(p)

    /**
     * Drop the current value; the next getOrCreate creates a new one.
     */
    open fun clearInstance() {
        synchronized(this) {
            cachedValue = null
            creator = factory
        }
        reset()
    }
}
