package com.miberen.mapapp

/** Tells which app store this build is made for. */
object StoreInfoProvider {

    /** This build bills through Google Play (com.android.billingclient), so its store is Google's. */
    private val store = StoreType.GOOGLE

    fun current(): StoreType = store
}
