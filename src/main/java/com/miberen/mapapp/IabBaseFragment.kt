package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import app.geo.DialogHelper
import app.geo.Logger

/**
 * Abstract base class for licensing via Google Play in-app billing.
 *
 * @param application the application
 * @param googlePBKey the key handed to the billing repository
 * @param sku2fts map of the SKU keys mapped to feature flags
 * @param proVersionEnablingInAppProducts the in-app products that can enable the pro version
 */
abstract class IabBaseFragment protected constructor(

    application: Application,
    private val googlePBKey: String,
    titleId: Int, iconId: Int, shortDescrId: Int,
    private val sku2fts: HashMap<LicenseEntry, Int>,
    private val proVersionEnablingInAppProducts: List<LicenseEntry>

) : BillingBaseFragment(titleId, iconId, shortDescrId), BillingRepository.PurchaseListener {

    /**
     * Feature flag for the given SKU; this base implementation knows none and returns -1.
     */
    open fun getSkuFlag(sku: String): Int {
        return -1
    }

    /**
     * Underlying repository for Google play billing for in-app purchases
     */
    private var repository: BillingRepository? = null

    /**
     * @return the app-context
     */
    private val appContext: Context = application.applicationContext;

    /**
     * SKU for each single feature flag.
     */
    private val skuByFlag: SparseArray<String>

    /**
     * Set of flags from the available purchased features
     */
    private var purchasedFlags: Int

    private var licenseState: BillingManager.State

    private var initListener: BillingManager.InitListener? = null

    private var initResult: BillingManager.InitResult? = null

    /**
     * Builds the reverse lookup: each mask set in an SKU's flags maps back to that SKU. When two
     * SKUs share a mask, the one visited later in the HashMap's iteration wins.
     */
    init {
        licenseState = BillingManager.State.Pending
        purchasedFlags = 0
        skuByFlag = SparseArray<String>()
        sku2fts.forEach {
            val sku = it.key.sku
            flagMasks.forEach { mask ->
                if (hasFlag(it.value, mask)) {
                    skuByFlag.put(mask, sku)
                }
            }
        }
    }

    /**
     * Find the flags for the sku.
     *
     * @return the flags, 0 if the sku is unknown
     */
    private fun flagForSku(sku: String): Int {
        // Returns the flags of the first entry whose sku matches. Unknown SKUs give 0, so OR-ing
        // them into purchasedFlags changes nothing.
        sku2fts.forEach {
            if (it.key.sku == sku) {
                return it.value
            }
        }
        return 0
    }

    @Synchronized
    private fun initRepository(application: Application, googlePBKey: String, listener: BillingManager.InitListener?) {
        this@IabBaseFragment.initListener = listener
        repository = BillingRepository.getOrCreate(application, googlePBKey, this@IabBaseFragment)
    }

    override fun onPurchasesUpdated(purchases: Set<Purchase>) {
        Logger.debug("GoogleIABfm#newPurchase ${purchases.size}")
        // Flags are only ever added here, never cleared, so a product absent from this set keeps
        // its earlier flags. Listeners get the old and the new mask.
        val old = purchasedFlags
        val wasPro = licenseState == BillingManager.State.Pro
        purchases.forEach {
            it.products.forEach { sku ->
                purchasedFlags = purchasedFlags.or(flagForSku(sku))
            }
        }

        licenseState = if (isProUser(appContext)) {
            BillingManager.State.Pro
        } else {
            BillingManager.State.Free
        }
        // A purchase that makes the user pro: an open map screen applies it (no ads, no Go Pro banner).
        if (!wasPro && licenseState == BillingManager.State.Pro) MapAppSettings.proVersionBought.postValue(true)

        licenseChangeListeners.forEach { listener -> listener.onLicenseChanged(old, purchasedFlags) }
    }

    override fun onError(initResult: BillingManager.InitResult) {
        Logger.debug("GoogleIABfm#iabRepoInitFinished $initResult")

        val purchased = repository?.getPurchasedSkus()
        if (!purchased.isNullOrEmpty()) {
            purchased.forEach {
                purchasedFlags = purchasedFlags.or(flagForSku(it))
            }
        }
        // The result is stored before the state is computed, because isProUser trusts
        // purchasedFlags only once a non-ERROR result is present.
        this.initResult = initResult
        licenseState = if (isProUser(appContext)) {
            BillingManager.State.Pro
        } else {
            BillingManager.State.Free
        }

        // First purchased product that enables pro and is not beta; null when none matches or
        // there is no repository.
        val proSku =
            proVersionEnablingInAppProducts.filter { it.enablesPro && !it.isBeta }.firstOrNull { purchased?.contains(it.sku) == true }?.sku
        setProSku(proSku)

        initListener?.onInitFinished(initResult)
    }

    override fun initialize(application: Application, listener: BillingManager.InitListener?) {
        val localInitResult = initResult
        // A repository with a stored result answers the listener at once. Otherwise a new
        // repository is created, and the listener is called from onError.
        synchronized(this) {
            if (repository != null && localInitResult != null) {
                listener?.onInitFinished(localInitResult)
            } else {
                initRepository(application, googlePBKey, listener)
            }
        }
    }

    override fun hasFeature(ctx: Context, feature: Int): Boolean {
        return super.hasFeature(ctx, feature) || hasFlag(purchasedFlags, feature)
    }

    override fun beAvailable(ctx: Context): Boolean {
        // Billing counts as available only when some installed package resolves the Play Store
        // billing bind intent.
        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.setPackage("com.android.vending")
        val list = ctx.packageManager.queryIntentServices(serviceIntent, 0)
        return list.isNotEmpty()
    }

    override fun isProUser(ctx: Context): Boolean {
        val res = initResult
        // 256 is bit 8 of flagMasks. Before a result arrives, or after an ERROR, the cached
        // license decides.
        return if (res != null && res.status != BillingManager.InitResult.Status.ERROR) {
            hasFeature(ctx, 256)
        } else {
            val cachedLicense = LicenseCache.get(ctx)
            cachedLicense.isPro()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * The repository reference is kept after its connections end, so a later initialize with a
     * stored result does not create a new one.
     */
    override fun onStop() {
        super.onStop()
        /* disconnect from the billing service.
         */
        repository?.endConnections()
    }

    fun launchPurchaseFlow(ctx: FragmentActivity, productDetails: ProductDetails) {
        repository?.launchPurchaseFlow(ctx, productDetails)
    }

    fun queryProducts(listener: ProductDetailsListener) {
        val ltrepo = repository
        // Before initialize has run there is no repository, and the listener gets an error instead
        // of product details.
        if (ltrepo != null) {
            ltrepo.queryProductDetails(proVersionEnablingInAppProducts, listener)
        } else {
            listener.onError("iab repository is null")
        }
    }

    override fun onUpgradeRequested(act: FragmentActivity, requestCode: Int, uri: Uri?) {
        showUpgradeDialog(act, uri)
    }

    override fun showUpgradeDialog(act: FragmentActivity, uri: Uri?) {
        val fragment = UpgradeDialogFragment()
        // Without a URI the dialog is shown with no arguments at all.
        if (null != uri) {
            val args = Bundle()
            args.putParcelable("market_uri", uri)
            fragment.arguments = args
        }
        DialogHelper.show(act, fragment)
    }

    companion object {

        /**
         * Single-bit feature flags looked up for each SKU.
         */
        private val flagMasks = listOf(
            1 shl 1, 1 shl 2, 1 shl 6, 1 shl 10, 1 shl 0,
            1 shl 4, 1 shl 5, 1 shl 3, 1 shl 8, 1 shl 7, 1 shl 9
        )
    }
}
