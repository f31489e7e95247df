package com.miberen.mapapp

import android.app.Application
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's side of a store's billing: whether billing is available, its set-up, and the licence
 * it grants.
 */
abstract class BillingManager : LicenseHandler {

    interface InitListener {
        fun onInitFinished(initResult: InitResult)
    }

    /**
     * Outcome of the set-up: OK, FALLBACK (the store could not be asked; known purchases count) or
     * ERROR, with a message for the user.
     */
    class InitResult(val status: Status, val message: String?) {
        enum class Status { OK, FALLBACK, ERROR }

        override fun toString(): String = if (message == null) status.name else "$status: $message"
    }

    enum class State { Pending, Free, Pro }

    interface LicenseChangeListener {
        fun onLicenseChanged(oldFlags: Int, newFlags: Int)
    }

    protected val licenseChangeListeners = CopyOnWriteArrayList<LicenseChangeListener>()

    fun addLicenseChangeListener(listener: LicenseChangeListener) {
        licenseChangeListeners.addIfAbsent(listener)
    }

    fun removeLicenseChangeListener(listener: LicenseChangeListener) {
        licenseChangeListeners.remove(listener)
    }

    fun isSupported(ctx: Context): Boolean = beAvailable(ctx)

    abstract fun beAvailable(ctx: Context): Boolean

    abstract fun initialize(application: Application, listener: InitListener?)

    /** The owned product that grants the licence, null when there is none. */
    open fun getCurrentSku(): String? = null

    /** No feature is granted here; stores grant them through their purchases. */
    override fun hasFeature(ctx: Context, feature: Int): Boolean = false

    protected fun hasFlag(flags: Int, mask: Int): Boolean = mask != 0 && (flags and mask) == mask
}
