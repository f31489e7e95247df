/*
 * Signs purchase JSON with a fresh RSA key and queues three purchases in BillingStandIn: a paid
 * in-app product signed correctly, a paid subscription with a broken signature, and a pending one
 * with a junk signature. The repository is built with the matching public key in Base64. Its
 * start-up result comes to the listener's onError, even when the status is OK, so the test idles
 * the main looper until that result arrives. Only the correctly signed, paid product may count as
 * owned. BillingStandIn and the repository singleton are reset after the test.
 */
package com.miberen.mapapp

import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class BillingTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        BillingStandIn.reset()
        BillingRepository.instance = null
    }

    @Test
    fun onlyPaidPurchasesSignedWithTheStoreKeyCountAsOwned() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        fun signed(json: String, forged: Boolean): Purchase {
            // SHA1withRSA over the raw JSON bytes; the Base64 of this signature goes into the
            // Purchase.
            val sig = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }.sign()
            // Changing one byte makes the signature fail to verify while it stays valid Base64 of
            // the right length.
            if (forged) sig[0] = (sig[0] + 1).toByte()
            return Purchase(json, Base64.encodeToString(sig, Base64.NO_WRAP))
        }
        BillingStandIn.addPurchase(BillingClient.ProductType.INAPP,
            signed("""{"productIds":["pro"],"purchaseState":1,"purchaseToken":"t1"}""", forged = false))
        BillingStandIn.addPurchase(BillingClient.ProductType.SUBS,
            signed("""{"productIds":["pro.sub"],"purchaseState":1,"purchaseToken":"t2"}""", forged = true))
        // A pending purchase (not paid yet) with a junk signature.
        BillingStandIn.addPurchase(BillingClient.ProductType.INAPP,
            Purchase("""{"productIds":["pro.pending"],"purchaseState":2,"purchaseToken":"t3"}""", "junk"))

        var result: BillingManager.InitResult? = null
        // Cleared just before getOrCreate so that a new repository is built with this key and
        // listener.
        BillingRepository.instance = null
        val repo = BillingRepository.getOrCreate(app, Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP),
            object : BillingRepository.PurchaseListener {
                override fun onPurchasesUpdated(purchases: Set<Purchase>) {}
                override fun onError(r: BillingManager.InitResult) { result = r }
            })
        val end = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertEquals(BillingManager.InitResult.Status.OK, result!!.status)
        // Of "pro", "pro.sub" and "pro.pending", only "pro" has both purchaseState 1 and a valid
        // signature.
        assertEquals(setOf("pro"), repo.getPurchasedSkus())
    }
}
