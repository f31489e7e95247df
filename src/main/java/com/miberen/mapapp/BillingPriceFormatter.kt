package com.miberen.mapapp

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

import billing.PurchaseStrings

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

object BillingPriceFormatter {


    private fun billingPeriodLabel(period: ProductDetails.PricingPhase): String {
        return subscriptionPeriodLabel(period.billingPeriod)
    }

    private fun subscriptionPeriodLabel(period: String): String {
        // The key embeds the raw billing period string, e.g. "P1M" becomes "subsprd_P1M".
        return BillingStrings.lookup("subsprd_$period")
    }

    /**
     * Returns the formatted price of the product as char-sequence.
     *
     * @param ctx A context to resolve String-resources.
     * @param productDetails The details of the iap-product to check.
     * @return Char-sequence to display.
     */
    fun formatPrice(ctx: Context, productDetails: ProductDetails): CharSequence {
        // A one-time offer takes precedence; otherwise the first pricing phase of the first
        // subscription offer is used, and "???" when neither exists.
        return productDetails.oneTimePurchaseOfferDetails?.let {
            SpannableStringBuilder().apply {
                // Only the price text is bold; with SPAN_INCLUSIVE_EXCLUSIVE the suffix appended
                // at the span's end stays outside it.
                val start = this.length
                append(it.formattedPrice)
                this.setSpan(StyleSpan(Typeface.BOLD), start, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                append(" ").append(ctx.getString(PurchaseStrings.price_one_time_suffix))
            }

        } ?: productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.let {
            SpannableStringBuilder().apply {
                val start = this.length
                append(it.formattedPrice)
                this.setSpan(StyleSpan(Typeface.BOLD), start, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                append(" ").append(ctx.getString(PurchaseStrings.price_subscription_period_suffix, billingPeriodLabel(it)))
            }

        } ?: "???"
    }

    /**
     * The str-label of the type of the product (Subscription or One-Time purchase).
     *
     * @param ctx A context to resolve String-resources.
     * @param productDetails The details of the iap-product to check.
     * @return Str-label of the type of the product (Subscription or One-Time purchase).
     */
    fun getPriceTypeLabel(ctx: Context, productDetails: ProductDetails): String {
        // "subs" is the Play Billing type for subscriptions; every other type is labelled
        // one-time.
        return if (productDetails.productType == "subs") {
            productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.billingPeriod?.let {
                // A blank period falls back to the plain subscription label.
                if (!it.isBlank()) ctx.getString(PurchaseStrings.type_subscription_period, subscriptionPeriodLabel(it)) else ctx.getString(PurchaseStrings.type_subscription)
            } ?: ctx.getString(PurchaseStrings.type_subscription)
        } else {
            ctx.getString(PurchaseStrings.type_one_time)
        }
    }


    fun buildProductParams(sku: String, isSubscription: Boolean): QueryProductDetailsParams.Product {
        return QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(if (isSubscription) "subs" else "inapp")
            .build()
    }

    /**
     * Declared inside the object, so this extension is callable only within its scope or with it
     * as receiver.
     */
    fun LicenseEntry.toProductParams(): QueryProductDetailsParams.Product = buildProductParams(sku, isSubscription())
}
