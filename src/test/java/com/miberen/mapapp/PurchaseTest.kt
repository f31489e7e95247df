package com.miberen.mapapp

import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.ProductDetails
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = installPlayStore()

    @After
    fun tearDown() {
        ActivityRegistry.clearInstance()
        BillingStandIn.reset()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun goProBannerListsTheStoresSubscriptionWithItsPriceAndChoosingItStartsTheBillingFlow() {
        // The pro subscription LicenseChecker asks the store for (its hidden id stays as written).
        val proSub = "CwYYCwUaMRRdFw=="
        val monthly = ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("2,49 €", "P1M")))
        BillingStandIn.addProduct(ProductDetails(proSub, "subs", "Pro", "All maps, no ads", null,
            listOf(ProductDetails.SubscriptionOfferDetails("offer", monthly))))
        // The start screen sets up the store's billing before any screen offers a purchase.
        var ready = false
        ActivityRegistry.get(app).getBillingManager(app).initialize(app, object : BillingManager.InitListener {
            override fun onInitFinished(initResult: BillingManager.InitResult) { ready = true }
        })
        waitFor { ready }

        val act = Robolectric.buildActivity(TestGoProAdBannerActivity::class.java).setup().visible().get()
        act.findViewById<FrameLayout>(R.id.adsContainer).performClick()
        waitFor { act.supportFragmentManager.fragments.any { it is PurchaseDialogFragment } }
        val dialog = act.supportFragmentManager.fragments.filterIsInstance<PurchaseDialogFragment>().single()
        val list = dialog.requireView().findViewById<RecyclerView>(android.R.id.list)
        waitFor { list.childCount == 1 }

        val item = list.getChildAt(0)
        assertEquals("Pro", item.findViewById<TextView>(R.id.title).text.toString())
        val price = item.findViewById<TextView>(R.id.statusLabel).text.toString()
        assertTrue(price, price.startsWith("2,49 €") && price.endsWith("month"))
        item.performClick()
        waitFor { BillingStandIn.launchedFlows().isNotEmpty() }
        assertEquals(listOf(proSub), BillingStandIn.launchedFlows())
        // The stand-in store sells nothing: the user stays unpaid.
        assertFalse(AppStorageHelper.isLicensed(app))
    }

    @Test
    fun priceAndTypeLabelsFollowTheOffersOfTheProduct() {
        fun subs(period: String) = listOf(ProductDetails.SubscriptionOfferDetails("o",
            ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("9,99 €", period)))))
        val oneTime = ProductDetails.OneTimePurchaseOfferDetails("4,99 €")

        // A one-time offer comes before the subscription offers; without any offer the price is unknown.
        assertEquals("4,99 € " + app.getString(R.string.price_one_time_suffix),
            BillingPriceFormatter.formatPrice(app, ProductDetails("a", "inapp", oneTime, subs("P1Y"))).toString())
        assertEquals("9,99 € " + app.getString(R.string.price_subscription_period_suffix, "year"),
            BillingPriceFormatter.formatPrice(app, ProductDetails("b", "subs", null, subs("P1Y"))).toString())
        assertEquals("???", BillingPriceFormatter.formatPrice(app, ProductDetails("c", "subs", null, null)).toString())

        assertEquals(app.getString(R.string.type_subscription_period, "3 months"),
            BillingPriceFormatter.getPriceTypeLabel(app, ProductDetails("d", "subs", null, subs("P3M"))))
        assertEquals(app.getString(R.string.type_subscription),
            BillingPriceFormatter.getPriceTypeLabel(app, ProductDetails("e", "subs", null, subs(" "))))
        assertEquals(app.getString(R.string.type_one_time),
            BillingPriceFormatter.getPriceTypeLabel(app, ProductDetails("f", "inapp", oneTime, null)))
    }

    @Test
    fun goProBannerTestScreenShowsTheBannerLoadsNoAdAndTogglesNightMode() {
        val act = Robolectric.buildActivity(TestGoProAdBannerActivity::class.java).setup().get()
        val container = act.findViewById<FrameLayout>(R.id.adsContainer)

        val banner = container.getChildAt(0) as TextView
        assertEquals(act.getString(R.string.go_pro_banner), banner.text.toString())
        assertFalse((0 until container.childCount).any { container.getChildAt(it) is AdView })

        act.findViewById<android.view.View>(R.id.btnToggleDark).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
