package com.miberen.mapapp

import android.net.Uri
import androidx.fragment.app.FragmentActivity

/**
 * Base of a store's billing as a purchasable offer: its title, icon and short description, the
 * product that enabled the pro version, and the upgrade dialog.
 */
abstract class BillingBaseFragment(val titleId: Int, val iconId: Int, val shortDescrId: Int) : BillingManager() {

    /** The owned product that enables the pro version, null when there is none. */
    var ownedProSku: String? = null
        private set

    override fun getCurrentSku(): String? = ownedProSku

    protected fun setProSku(sku: String?) {
        ownedProSku = sku
        LicenseCache.store(sku)
    }

    open fun onStart() {}

    open fun onStop() {}

    abstract fun onUpgradeRequested(act: FragmentActivity, requestCode: Int, uri: Uri?)

    abstract fun showUpgradeDialog(act: FragmentActivity, uri: Uri?)
}
