/*
 * Connects to Play Billing once per process and turns its callbacks into purchase state for the
 * app. Construction starts the connection. A successful setup queries INAPP and then SUBS
 * purchases, and that batch, like every OK purchase update, goes through processPurchases.
 * processPurchases checks signatures, records ids in purchaseMap and purchasedSkus, writes the
 * batch's ids to the cache and acknowledges the tokens. A failed setup instead fills purchasedSkus
 * from the cache and reports FALLBACK. Product details are fetched in two batches that fill
 * productDetailsMap and become PurchaseItems carrying any known purchase.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import app.geo.ErrorFormatter
import app.geo.Logger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import theme.CommonStrings

/**
 * Interface to the Google playstore billing mechanism.
 */
class BillingRepository private constructor(
        private val application: Application,
        private val pKey: String,
        private val callback: PurchaseListener
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Implemented by the first caller of getOrCreate; later callers get the existing instance, so
     * only the first implementation is ever called.
     */
    interface PurchaseListener {
        fun onPurchasesUpdated(purchases: Set<Purchase>)
        fun onError(result: BillingManager.InitResult)
    }

    /**
     * Persists product ids, so purchasedSkus can be refilled from it when billing setup fails.
     */
    private val purchaseCache = PurchaseCache.getInstance(application.applicationContext)

    /**
     * Product ids of stored (verified, purchased) purchases, plus ids restored from the cache
     * when setup fails; entries are never removed.
     */
    private val purchasedSkus = HashSet<String>()
    /**
     * Maps a product id to the verified purchase containing it. A purchase with several products
     * appears under each id, and a later purchase of the same id replaces the earlier one;
     * toProductInfo reads it.
     */
    private val purchaseMap = HashMap<String, Purchase>()
    /**
     * Maps a product id to the latest details returned by either query batch; assigned in the
     * second init block, after the connection has been started.
     */
    private var productDetailsMap: HashMap<String, ProductDetails>

    init {
        Logger.debug("IABRepository5#init")
    }

    /**
     * Must stay above the second init block, which calls connectToBillingService and so reads
     * billingClient; Kotlin runs property initializers and init blocks in declaration order.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

    companion object {
        @Volatile
        var instance: BillingRepository? = null

        // Double-checked locking: the volatile read skips the lock once an instance exists, and
        // the second check inside synchronized stops two threads from both constructing one. The
        // arguments of every call after the first are ignored.
        fun getOrCreate(application: Application, pKey: String, callback: PurchaseListener): BillingRepository {
            return instance ?: synchronized(this) {
                instance ?: BillingRepository(application, pKey, callback).also { instance = it }
            }
        }
    }

    init {
        // The connection starts asynchronously; the setup result arrives later through
        // onBillingSetupFinished.
        connectToBillingService()

        productDetailsMap = HashMap()
    }

    /**
     * This is the function that defines how to handle new purchases as they are initiated and come
     * in from the Play Billing Library.
     */
    private fun processPurchases(purchases: Set<Purchase>, listener: PurchaseListener? = null) =
            CoroutineScope(Job() + Dispatchers.Default).launch {
                // Runs in a new coroutine on Dispatchers.Default, so the cache write and both
                // listener calls below happen off the calling thread; processPurchases itself
                // returns the Job at once.
                val applicationContext = application.applicationContext
                Logger.debug("processPurchases called")
                Logger.debug("processPurchases newBatch content $purchases")
                // Shadows the purchasedSkus field: this list holds only the ids verified in this
                // batch and is the only thing written to the cache, while storePurchase adds to
                // the field.
                val purchasedSkus: MutableList<String> = ArrayList()
                val verified = HashSet<Purchase>()

                // Example: a batch holds a PURCHASED purchase of product a with a valid signature,
                // a PENDING one, and a PURCHASED one failing verification. verified ends holding
                // only the first, and the cache receives [a].
                for (purchase in purchases) {
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            if (verifyPurchase(purchase)) {
                                storePurchase(purchase)
                                verified.add(purchase)
                                purchase.products.forEach { sku ->
                                    purchasedSkus.add(sku)
                                }
                            }
                        }
                        Purchase.PurchaseState.PENDING -> {
                            // Not paid yet: nothing is stored, so it grants nothing.
                            Logger.debug("Received a pending purchase of SKU: " + purchase.products)
                        }
                        else -> {
                            /* no-op*/
                        }
                    }
                }

                // Persist the purchased SKUs
                purchaseCache.cacheSkus(applicationContext, purchasedSkus)

                // The whole batch goes to acknowledgement, not just the verified set; replies go
                // to onAcknowledgeResult, which logs the non-OK ones.
                val purchaseList = purchases.toList()
                acknowledgePurchases(purchaseList)

                // A given listener receives only an OK result, not the purchases; the verified
                // purchases reach callback.onPurchasesUpdated only when no listener is passed.
                if (null != listener) {
                    listener.onError(BillingManager.InitResult(BillingManager.InitResult.Status.OK, null))
                } else {
                    callback.onPurchasesUpdated(verified)
                }
            }

    /**
     * Queries the INAPP and then the SUBS purchases and processes all of them together.
     */
    private fun queryPurchasesAsync(listener: PurchaseListener? = null) {
        Logger.debug("queryPurchasesAsync called")
        // Shared accumulator: INAPP results are added first, then SUBS results, and the set
        // reaches processPurchases only after the second query.
        val purchasesResult = HashSet<Purchase>()
        var result = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        billingClient.queryPurchasesAsync(result) { billingResult, purchasesList ->
            onQueryInappResult(purchasesResult, listener, billingResult, purchasesList)
        }
    }

    private fun onQueryInappResult(
            purchasesResult: HashSet<Purchase>,
            listener: PurchaseListener?,
            billingResult: BillingResult,
            purchasesList: List<Purchase>
    ) {
        // A failed INAPP query adds nothing but still leads on to the SUBS query.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Logger.debug("queryPurchasesAsync INAPP results: ${purchasesList.size}")
            purchasesResult.addAll(purchasesList)
        }

        val result = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        billingClient.queryPurchasesAsync(result) { billingResult2, purchasesList2 ->
            onQuerySubsResult(purchasesResult, listener, billingResult2, purchasesList2)
        }
    }

    private fun onQuerySubsResult(
            purchasesResult: HashSet<Purchase>,
            listener: PurchaseListener?,
            billingResult: BillingResult,
            purchasesList: List<Purchase>
    ) {
        // Processing, and so any listener call, happens only when the SUBS query returns OK.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Logger.debug("queryPurchasesAsync SUBS results: ${purchasesList.size}")
            purchasesResult.addAll(purchasesList)
            processPurchases(purchasesResult, listener)
        }
    }

    /**
     * products is the second batch still to be queried; the first batch's details are stored and
     * converted before that query starts.
     */
    private fun processProductDetails(
            products: MutableList<QueryProductDetailsParams.Product>,
            listener: ProductDetailsListener,
            billingResult: BillingResult,
            productDetails: List<ProductDetails>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val availProducts = ArrayList<PurchaseItem>()

            productDetails.forEach { product ->
                val productId = product.productId
                productDetailsMap[productId] = product
                availProducts.add(product.toProductInfo())
            }
            // When the second batch is empty (all products of one type), the first result is
            // delivered directly.
            if (products.isEmpty()) {
                listener.onProductsAvailable(availProducts)
                return
            }

            // second fetch for the remaining products, added to the result
            // of the first one
            val subsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build()

            billingClient.queryProductDetailsAsync(subsParams) { rbr, productDetailsList ->
                onAvailableProductsResult(
                    availProducts, listener, rbr,
                    productDetailsList
                )
            }
        } else {
            // A failed first query reports its debug message, and the second batch is never
            // queried.
            listener.onError(billingResult.debugMessage)
            Logger.debug(billingResult.debugMessage)
        }
    }

    private fun onAvailableProductsResult(
            availableProducts: ArrayList<PurchaseItem>,
            listener: ProductDetailsListener,
            billingResult: BillingResult,
            productDetailsList: List<ProductDetails>
    ) {
        // Second-batch items are appended to the first batch's list, so the listener receives both
        // in one call, first batch first.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (productDetailsList.isNotEmpty()) {
                productDetailsList.forEach {
                    val productId = it.productId
                    productDetailsMap[productId] = it
                    availableProducts.add(it.toProductInfo())
                }
            }
            listener.onProductsAvailable(availableProducts)
        }
    }

    private fun acknowledgePurchases(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            val acParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            // Each purchase token gets its own acknowledge request, and the replies arrive
            // independently.
            billingClient.acknowledgePurchase(acParams) {
                onAcknowledgeResult(it)
            }
        }
    }

    private fun onAcknowledgeResult(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Logger.debug("acknowledgePurchasesAsync response is ${billingResult.debugMessage}")
        }
    }

    //region ***** helper/util functions *****
    /**
     * Set or update a map of the product-id with the purchase object
     */
    private fun storePurchase(purchase: Purchase) {
        val productIds = purchase.products
        productIds.forEach {
            purchasedSkus.add(it)
            purchaseMap[it] = purchase
        }
    }

    private fun connectToBillingService(): Boolean {
        Logger.debug("connectToPlayBillingService")
        // Returns true when a connection was started and false when the client was already ready;
        // the callers here ignore the result.
        return if (!billingClient.isReady) {
            billingClient.startConnection(this)
            true
        } else {
            false
        }
    }

    /**
     * Given an inAppProduct, use its product details and its purchase information to
     * build and return a ProductInfo type to return to the observer.
     */
    private fun ProductDetails.toProductInfo(): PurchaseItem {
        // Null until a verified purchase for this id has been processed, so details fetched before
        // that carry no purchase.
        val p = purchaseMap[this.productId]
        return PurchaseItem(this, p)
    }

    /**
     * Returns the offer-token of the first subscription offer if the product is in SUBS
     * In case of INAPP the function returns null
     */
    private fun getOfferToken(productDetails: ProductDetails): String? = if (productDetails.productType == BillingClient.ProductType.SUBS) {
        // Takes the first offer only; a SUBS product with no offers yields null, and the flow is
        // then launched without a token.
        productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
    } else {
        null
    }

    private fun restoreCachedSkus() {
        val cached = purchaseCache.loadSkus()
        // Only adds ids: those already present stay, and an empty cache changes nothing.
        if (cached.isNotEmpty()) purchasedSkus.addAll(cached)
    }

    private fun verifyPurchase(purchase: Purchase): Boolean {
        // This result alone decides whether processPurchases stores the purchase and reports it as
        // verified.
        return SignatureVerifier.verify(pKey, purchase.originalJson, purchase.signature)
    }
    //endregion

    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        // One product per flow; its outcome arrives later through onPurchasesUpdated, not as a
        // return value.
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .also {
                    getOfferToken(productDetails)?.let { offerToken ->
                        it.setOfferToken(offerToken)
                    }
                }
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    fun queryProductDetails(inAppProducts: List<InAppProduct>, listener: ProductDetailsListener) {
        // Excluded products are dropped, the rest split by type, and the larger group is queried
        // first. Example: 3 INAPP and 1 SUBS query the 3 INAPP first, then the 1 SUBS; on a tie (2
        // and 2) SUBS goes first.
        val mInAppProducts = inAppProducts.filter { !it.isExcluded() }
        val productsSubs = mInAppProducts.filter { it.isSubscription() }
        val products = mInAppProducts.filter { !it.isSubscription() }

        val (firstBatch, secondBatch) = if (products.size > productsSubs.size)
            products to productsSubs
        else
            productsSubs to products

        val queryList = ArrayList<QueryProductDetailsParams.Product>()
        firstBatch.forEach {
            val qPobj = ProductQueryMapper.toQueryProduct(it)
            queryList.add(qPobj)
        }
        val secondBatchQueryList = ArrayList<QueryProductDetailsParams.Product>()
        secondBatch.forEach {
            val qPobj = ProductQueryMapper.toQueryProduct(it)
            secondBatchQueryList.add(qPobj)
        }

        // Catches exceptions thrown while building the params or starting the query; failures in
        // the asynchronous reply reach processProductDetails instead.
        try {
            val subsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(queryList)
                    .build()
            billingClient.queryProductDetailsAsync(subsParams) { responseCode, productDetailsList ->
                processProductDetails(
                    secondBatchQueryList, listener, responseCode,
                    productDetailsList
                )
            }
        } catch (e: Exception) {
            listener.onError(ErrorFormatter.format(e))
            Logger.logException(e)
        }
    }

    /** Ids of the stored (verified, purchased) purchases and, after a failed setup, the cached ones. */
    fun getPurchasedSkus(): Set<String> = purchasedSkus

    fun endConnections() {
        billingClient.endConnection()
        Logger.debug("endDataSourceConnections")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Logger.debug("onBillingSetupFinished successfully")
                // Passing callback as the listener means setup ends with callback.onError carrying
                // an OK status rather than onPurchasesUpdated.
                queryPurchasesAsync(callback)
            }

            /* This comes when the device does not have the PlayBilling service available. */
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Logger.debug(billingResult.debugMessage)
                // The cached ids are added before the FALLBACK result is sent, so getPurchasedSkus
                // already includes them when onError arrives.
                restoreCachedSkus()
                callback.onError(BillingManager.InitResult(BillingManager.InitResult.Status.FALLBACK, "Billing unavailable"))
            }

            else -> {
                Logger.debug(billingResult.debugMessage)
                restoreCachedSkus()
                callback.onError(BillingManager.InitResult(BillingManager.InitResult.Status.FALLBACK, application.getString(CommonStrings.billingSetupFailed)))
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Logger.debug("onBillingServiceDisconnected")
        // Starts a new connection only when the client is not ready; a successful setup again runs
        // onBillingSetupFinished and a full purchase query.
        connectToBillingService()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null list changes nothing.
                if (list != null) processPurchases(list.toSet())
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                //item already purchased...check our list
                Logger.debug(billingResult.debugMessage)
                // No listener is passed, so the verified purchases from this requery reach
                // callback.onPurchasesUpdated.
                queryPurchasesAsync()
            }
            // Cancellation is only logged; no listener is told.
            BillingClient.BillingResponseCode.USER_CANCELED ->
                Logger.debug(billingResult.debugMessage)

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToBillingService()
            }

            else ->{
                Logger.debug(billingResult.debugMessage)
            }

        }
    }
}
