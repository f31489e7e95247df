/*
 * Drives the pro purchase through BillingStandIn: a gated menu item or numbered prompt shows a
 * prompt, OK opens the purchase dialog, and choosing its one product launches a billing flow for
 * the pro subscription. Each test starts unpaid, because setUp and tearDown clear the licence
 * handler's fields, the billing repository and the observers left on proVersionBought. Purchases
 * signed with a key made here show the gate opening and the banner leaving. The last tests check
 * price labels and the banner's test screen.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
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
import org.robolectric.Shadows.shadowOf
import sensors.GeoPoint
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    private val app = RuntimeEnvironment.getApplication()

    // The pro subscription LicenseChecker asks the store for (its hidden id stays as written).
    private val proSub = "CwYYCwUaMRRdFw=="

    /**
     * Clearing also runs before each test, so a test starts unpaid even if an earlier test in the
     * same process left a purchase behind.
     */
    @Before
    fun setUp() {
        unpaid()
        installPlayStore()
    }

    @After
    fun tearDown() {
        ActivityRegistry.clearInstance()
        BillingStandIn.reset()
        // Night mode is a process-wide default that the last test sets to yes, so it is put back
        // to following the system.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        unpaid()
    }

    /** The process keeps the store's licence handler (TestApplication clears the cached check): back to unpaid; the maps of earlier tests no longer wait for a purchase. */
    private fun unpaid() {
        // LiveData keeps its observers in the private field mObservers, read here by reflection;
        // each entry's key is an observer.
        val waiting = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(MapAppSettings.proVersionBought) as Iterable<Map.Entry<Observer<in Boolean>, *>>
        // The keys are copied into a list before removal, so the live set is not changed while it
        // is iterated; maps from earlier tests then no longer react to proVersionBought.
        waiting.map { it.key }.forEach { MapAppSettings.proVersionBought.removeObserver(it) }
        BillingRepository.instance = null
        val checker = LicenseChecker.get(app)
        // Three fields declared on IabBaseFragment are set on the checker by reflection: the
        // repository and init result to null, and the purchased flags to 0.
        mapOf("repository" to null, "initResult" to null, "purchasedFlags" to 0).forEach { (name, value) ->
            IabBaseFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.set(checker, value)
        }
        LicenseCache.get(app).proSku = null
    }

    /** The store offers the pro subscription; billing is set up as the start screen does before any screen offers a purchase. */
    private fun storeOffersPro() {
        // One pricing phase of 2,49 € with the ISO 8601 period P1M, one month; the banner test
        // checks that the label starts with this amount and ends with month.
        val monthly = ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("2,49 €", "P1M")))
        BillingStandIn.addProduct(ProductDetails(proSub, "subs", "Pro", "All maps, no ads", null,
            listOf(ProductDetails.SubscriptionOfferDetails("offer", monthly))))
        var ready = false
        // initialize answers through the listener, which sets the flag that waitFor polls, so
        // billing has finished setting up before any purchase is offered.
        ActivityRegistry.get(app).getBillingManager(app).initialize(app, object : BillingManager.InitListener {
            override fun onInitFinished(initResult: BillingManager.InitResult) { ready = true }
        })
        waitFor { ready }
    }

    private fun openMap(): TeneriffaMapsActivity {
        // The map screen is prepared before the activity is built, and the main looper is idled
        // after setup so the work setup posted has run before the test goes on.
        prepareMapScreen()
        val start = Intent(app, TeneriffaMapsActivity::class.java).putExtra("map_start_location", GeoPoint(28.31, -16.5))
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, start).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        return map
    }

    private fun shown(act: FragmentActivity, cls: Class<*>) = act.supportFragmentManager.fragments.filter { cls.isInstance(it) }

    /** OK on the pro prompt shown: gives the purchase dialog it opens. */
    private fun okOnThePrompt(act: FragmentActivity): PurchaseDialogFragment {
        // The wait is for exactly one prompt, so single on the next line meets neither zero nor
        // several.
        waitFor { shown(act, UrlActionDialogFragment::class.java).size == 1 }
        val prompt = shown(act, UrlActionDialogFragment::class.java).single() as UrlActionDialogFragment
        (prompt.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shown(act, PurchaseDialogFragment::class.java).isNotEmpty() }
        return shown(act, PurchaseDialogFragment::class.java).single() as PurchaseDialogFragment
    }

    /** Chooses the pro item in the purchase dialog: its flow is launched and ends unpaid (the stand-in sells nothing). */
    private fun choosePro(dialog: PurchaseDialogFragment) {
        // Waiting for one row in the dialog's list means the store's single product has been
        // loaded and bound.
        val list = dialog.requireView().findViewById<RecyclerView>(android.R.id.list)
        waitFor { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // The list must equal exactly one flow for proSub; a second launch or another product
        // would not match.
        waitFor { BillingStandIn.launchedFlows() == listOf(proSub) }
        assertFalse(AppStorageHelper.isLicensed(app))
    }

    @Test
    fun aLicenceGatesOkOffersTheProPurchaseAndUnpaidTheGateStaysShut() {
        val map = openMap()
        storeOffersPro()
        // Route editing is behind the licence.
        shadowOf(map).clickMenuItem(11)
        choosePro(okOnThePrompt(map))
        // Still unpaid, a second click on item 11 shows the prompt again, and the test ends once
        // it appears.
        shadowOf(map).clickMenuItem(11)
        waitFor { shown(map, UrlActionDialogFragment::class.java).isNotEmpty() }
    }

    @Test
    fun theNumberedPromptsOkOffersTheProPurchaseForItsNumber() {
        val map = openMap()
        storeOffersPro()
        // The number passed here reaches the purchase dialog as its argument no.
        AppStorageHelper.showDialogForNumber(map, 3)
        val dialog = okOnThePrompt(map)
        assertEquals(3, dialog.requireArguments().getInt("no"))
        choosePro(dialog)
    }

    /**
     * JUnit makes a new test instance per test, so each test lazily gets its own 2048-bit RSA
     * pair: paidPro signs with the private half, and storeKnowsTheTestsKey gives the public half
     * to the repository.
     */
    private val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair() }

    /** The pro subscription paid, signed with this test's key. */
    private fun paidPro(): Purchase {
        val json = """{"productIds":["$proSub"],"purchaseState":1,"purchaseToken":"t1"}"""
        // The signature covers the JSON bytes exactly as written above and is Base64 encoded
        // without line wraps.
        val sig = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }.sign()
        return Purchase(json, Base64.encodeToString(sig, Base64.NO_WRAP))
    }

    /** The store answers with the key this test signs with; LicenseChecker's own key stays as written. */
    private fun storeKnowsTheTestsKey() =
        BillingRepository.getOrCreate(app, Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP), LicenseChecker.get(app))

    @Test
    fun withTheProPurchaseInTheStoreTheGateOpens() {
        // The paid purchase is in the store before the map opens; the repository with the test's
        // key is made after the map opens and before billing is set up.
        BillingStandIn.addPurchase(BillingClient.ProductType.SUBS, paidPro())
        val map = openMap()
        storeKnowsTheTestsKey()
        storeOffersPro()

        // With the licence, item 11 shows no prompt, and the shown action mode bar is taken as the
        // gated feature starting.
        shadowOf(map).clickMenuItem(11)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(map, UrlActionDialogFragment::class.java).isEmpty())
        assertTrue(map.findViewById<View>(androidx.appcompat.R.id.action_mode_bar).isShown)
    }

    @Test
    fun theMapsGoProBannerInPlaceOfTheMissingAdAsksForThePurchaseAndGoesOnceItIsPaid() {
        val map = openMap()
        storeKnowsTheTestsKey()
        storeOffersPro()
        // A depth-first search for a TextView with the go-pro banner text; it returns null once
        // none is left, which is how the wait below sees the banner go.
        fun find(v: View): View? = if (v is TextView && v.text == map.getString(R.string.go_pro_banner)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(map.window.decorView)!!.performClick()
        waitFor { shown(map, PurchaseDialogFragment::class.java).isNotEmpty() }
        choosePro(shown(map, PurchaseDialogFragment::class.java).single() as PurchaseDialogFragment)

        // The store reports the purchase paid while the map is open: the map drops its ads and the banner.
        BillingStandIn.completePurchase(BillingClient.ProductType.SUBS, paidPro())
        waitFor { find(map.window.decorView) == null }
        assertTrue(AppStorageHelper.isLicensed(app))
    }

    @Test
    fun goProBannerListsTheStoresSubscriptionWithItsPriceAndChoosingItStartsTheBillingFlow() {
        storeOffersPro()

        val act = Robolectric.buildActivity(TestGoProAdBannerActivity::class.java).setup().visible().get()
        act.findViewById<FrameLayout>(R.id.adsContainer).performClick()
        waitFor { act.supportFragmentManager.fragments.any { it is PurchaseDialogFragment } }
        val dialog = act.supportFragmentManager.fragments.filterIsInstance<PurchaseDialogFragment>().single()
        val list = dialog.requireView().findViewById<RecyclerView>(android.R.id.list)
        waitFor { list.childCount == 1 }

        // The row's title is the product name, and the price label must start with the phase's
        // price and end with month; the label is also the assertion message, so a failure shows it
        // as it is.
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
        // With no one-time offer, the price comes from the subscription phase, and P1Y is named
        // year in the suffix.
        assertEquals("9,99 € " + app.getString(R.string.price_subscription_period_suffix, "year"),
            BillingPriceFormatter.formatPrice(app, ProductDetails("b", "subs", null, subs("P1Y"))).toString())
        assertEquals("???", BillingPriceFormatter.formatPrice(app, ProductDetails("c", "subs", null, null)).toString())

        // P3M gives a three-month period label, a blank period falls back to the plain
        // subscription label, and a one-time product gives the one-time label.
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

        // The container's first child is the banner text, and none of its children is an AdView.
        val banner = container.getChildAt(0) as TextView
        assertEquals(act.getString(R.string.go_pro_banner), banner.text.toString())
        assertFalse((0 until container.childCount).any { container.getChildAt(it) is AdView })

        act.findViewById<android.view.View>(R.id.btnToggleDark).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
