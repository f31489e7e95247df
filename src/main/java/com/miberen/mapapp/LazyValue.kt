package com.miberen.mapapp

/**
 * A class to lazy init a value.
 */
abstract class LazyValue(creator: ((Any?) -> Any)) {

    @Volatile
    var cachedValue: Any? = null
        private set

    private var creator: ((Any?) -> Any)? = creator

    /**
     * Hook for subclasses, does nothing by default.
     */
    open fun reset() {}

    /**
     * Get or create the current value for the given parameter.
     */
    open fun getOrCreate(p: Any?): Any? {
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
                this.cachedValue
            }
        }
    }
}
