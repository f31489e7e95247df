/*
 * Shows a dialog that lists purchasable products from a billing manager and passes the user's
 * choice on to a purchase flow. onCreate reads the optional arguments and gets iabFragment from
 * the factory. onCreateView inflates and wires the views, and onResume then starts loadProducts.
 * The query callback either fills the RecyclerView with a PurchaseListAdapter and flips to child
 * 1, or goes through showMessage, which flips to child 2. Row clicks come back through
 * PurchaseSelectionListener to onPurchaseSelected, so the lateinit views must be assigned in
 * onCreateView before any callback runs.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import billing.R
import h2.StringUtils
import theme.AnimRes
import app.geo.ActivityState
import app.geo.DateFormatter
import app.geo.Logger

/**
 * The constructor value for the inline close button is only a default, because onCreate overwrites
 * it whenever the "inlineCloseBt" argument is present.
 */
open class PurchaseDialogFragment(
    private var displayInLineCloseButton: Boolean = true
) : DialogFragment(), PurchaseSelectionListener {

    /**
     * This is fixed at true, so onCreateDialog requests a window with no title bar.
     */
    private val useNoTitle = true

    /**
     * This is read from the "market_uri" argument, and when it is null onCreateView hides the
     * market button.
     */
    private var marketUri: Uri? = null

    /**
     * Child 0 is shown again before a retry, child 1 after products arrive, and child 2 when a
     * message is set in tvState.
     */
    protected lateinit var viewFlipper: ViewFlipper
    private lateinit var tvState: TextView
    protected lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    /**
     * Set in onCreate, and its private setter lets subclasses read it but not replace it.
     */
    protected var iabFragment: IabBaseFragment? = null
        private set

    /**
     * Handed to each new adapter, where it turns on enter/exit animations for rows and clears them
     * on detach.
     */
    protected var animateItems = false
        private set

    /**
     * Load the purchasable products from the market
     */
    private fun loadProducts(inflater: LayoutInflater) {
        try {
            // Only exceptions thrown while the query starts land here, and errors reported later
            // arrive through the listener's onError.
            queryProducts(inflater)
        } catch (e: Exception) {
            showMessage("Can not query products. Please try again later")
        }
    }

    private fun showError(resId: Int) {
        showMessage(getString(resId))
    }

    /**
     * An activity that implements PurchaseSelectionListener takes over the selection; otherwise
     * the billing manager launches the flow for the item's product details. requireActivity throws
     * if the fragment is detached.
     */
    override fun onPurchaseSelected(productDetailsAndPurchase: PurchaseItem) {
        val activity = requireActivity()

        if (activity is PurchaseSelectionListener) {
            activity.onPurchaseSelected(productDetailsAndPurchase)
        } else {
            iabFragment?.launchPurchaseFlow(activity, productDetailsAndPurchase.productDetails)
        }
    }

    /**
     * If iabFragment is null, nothing is queried and the flipper stays on its current child.
     */
    protected open fun queryProducts(inflater: LayoutInflater) {
        iabFragment?.queryProducts(object : ProductDetailsListener {
            override fun onProductsAvailable(products: List<PurchaseItem>) {
                val activity = activity
                // The result is dropped if the fragment has lost its activity or the activity is
                // not resumable, and the view changes are posted to the UI thread.
                if (activity != null && ActivityState.isResumable(activity)) {
                    activity.runOnUiThread {
                        // An empty list shows emptyView instead of an adapter, and both branches
                        // then switch to child 1.
                        if (products.isNullOrEmpty()) {
                            emptyView.visibility = View.VISIBLE
                        } else {
                            // A fresh adapter is built for every result, so its lastPosition
                            // starts again at -1.
                            recyclerView.adapter = PurchaseListAdapter(
                                activity, iabFragment, layoutInflater, products, animateItems
                            ).apply {
                                setListener(this@PurchaseDialogFragment)
                            }
                        }
                        viewFlipper.displayedChild = 1
                    }
                }
            }

            override fun onError(errMsg: String) {
                showMessage(errMsg)
            }
        })
    }

    /**
     * Messages are silently dropped when there is no activity or it is not resumable.
     */
    protected fun showMessage(t: String) {
        val activity = activity ?: return

        if (ActivityState.isResumable(activity)) {
            activity.runOnUiThread {
                tvState.text = t
                viewFlipper.displayedChild = 2
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are optional, and each key changes state only when it is present.
        arguments?.apply {
            if (containsKey("market_uri")) {
                // If reading fails, the error is reported and marketUri stays null, so the market
                // button is hidden.
                try {
                    marketUri = getParcelable("market_uri")
                } catch (e: Exception) {
                    Logger.report(e)
                }
            }

            if (containsKey("inlineCloseBt")) {
                displayInLineCloseButton = getBoolean("inlineCloseBt", true)
            }
        }

        // The billing manager comes from the activity's factory and is cast to IabBaseFragment.
        activity?.apply {
            iabFragment = ActivityRegistry.getAdsProviderFactory(context).getBillingManager(application) as IabBaseFragment
        }

        // Fragment creation fails with IllegalStateException when no billing manager was obtained,
        // for example with no activity attached.
        check(iabFragment != null) { "No connection to store!" }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature must run before the dialog's content is set, so it is done here rather
        // than in onCreateView.
        if (useNoTitle) {
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.setTitle(StringRes.dialogTitle)

        val v = inflater.inflate(R.layout.dialog_purchase, container, false)

        val btnClose = v.findViewById<ImageButton>(IdRes.closeButton)
        // When this is false the button is removed, and the dialog can only be dismissed by other
        // means.
        if (displayInLineCloseButton) {
            btnClose.setOnClickListener { dialog?.dismiss() }
        } else {
            btnClose.visibility = View.GONE
        }

        viewFlipper = v.findViewById(R.id.viewFlipper)
        tvState = v.findViewById(R.id.tvState)

        val btnMarket = v.findViewById<Button>(R.id.btnOpenMarket)
        if (marketUri != null) {
            btnMarket.setOnClickListener {
                // startActivity throws when no app can handle the URI; the toast is then shown and
                // the button is disabled so further taps do nothing.
                try {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = marketUri
                        startActivity(this)
                    }
                } catch (e: Exception) {
                    activity?.applicationContext?.let { ctx ->
                        Toast.makeText(ctx, R.string.market_not_available, Toast.LENGTH_LONG).show()
                        btnMarket.isEnabled = false
                    }
                }
            }
        } else {
            btnMarket.visibility = View.GONE
        }
        // The retry button returns to child 0 and queries again using the inflater from this
        // onCreateView call.
        v.findViewById<Button>(R.id.btnRetry).setOnClickListener {
            viewFlipper.displayedChild = 0
            loadProducts(inflater)
        }

        // Each row has fixed size, so RecyclerView skips re-measuring the list when rows change.
        recyclerView = v.findViewById<RecyclerView>(android.R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
        }
        emptyView = v.findViewById(R.id.emptyView)

        if (iabFragment == null) {
            showError(StringRes.noStoreConnection)
        }

        return v
    }

    /**
     * Products are queried again on every resume, for example after returning from a purchase
     * flow.
     */
    override fun onResume() {
        super.onResume()

        val inflater = requireActivity().layoutInflater
        loadProducts(inflater)
    }

    /**
     * Holds the row views looked up once at creation, so bind only sets values.
     */
    protected class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val productIcon: ImageView = itemView.findViewById(R.id.productIcon)
        private val checkIcon: ImageView = itemView.findViewById(R.id.checkIcon)
        val title: TextView = itemView.findViewById(R.id.title)
        val statusLabel: TextView = itemView.findViewById(R.id.statusLabel)
        val statusIcon: ImageView = itemView.findViewById(R.id.statusIcon)
        val price: TextView = itemView.findViewById(R.id.price)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        val description: TextView = itemView.findViewById(R.id.description)
    }

    /**
     * The item list is fixed at construction, and updates come only from building a new adapter.
     */
    protected class PurchaseListAdapter(
        private val ctx: Context,
        private val iabFragment: IabBaseFragment?,
        private val inflater: LayoutInflater,
        private val items: List<PurchaseItem>,
        private val animate: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var listener: PurchaseSelectionListener? = null

        init {
            Logger.log("ShopListAdapter#init ${items.size}")
        }

        private val dateFormatter = DateFormatter(ctx)

        fun setListener(h: PurchaseSelectionListener) {
            listener = h
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder =
            PurchaseViewHolder(inflater.inflate(R.layout.item_purchase, parent, false))

        /**
         * The cast holds because onCreateViewHolder only ever creates PurchaseViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bind(holder as PurchaseViewHolder, position)

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) =
            detach(holder as PurchaseViewHolder)

        /**
         * This is the position bound last, and -1 before the first bind, so the first row always
         * counts as moving forward.
         */
        private var lastPosition = -1

        fun bind(holder: PurchaseViewHolder, position: Int) {
            val pai = items[position]
            val details = pai.productDetails
            val purchase = pai.purchase

            Logger.log(pai.toString())

            // -1 marks "no flag", whether there is no manager or no result, and the image is
            // cleared so a recycled row does not keep an older icon.
            val iconResId = iabFragment?.getSkuFlag(details.productId) ?: -1
            if (iconResId != -1) {
                holder.productIcon.setImageResource(iconResId)
            } else {
                holder.productIcon.setImageDrawable(null)
            }
            holder.title.text = details.title

            holder.statusLabel.visibility = View.VISIBLE
            holder.statusLabel.text = BillingPriceFormatter.formatPrice(ctx, details)

            if (!StringUtils.isBlank(details.description)) {
                holder.subtitle.text = details.description
                // The accessibility text is the description followed by a subscription or product
                // label, chosen by productType "subs".
                holder.subtitle.contentDescription = StringBuilder(details.description).append(
                    ctx.getString(
                        if (details.productType == "subs") R.string.content_desc_subscription
                        else R.string.content_desc_product
                    )
                ).toString()
            }

            // An item counts as purchased only when its PurchaseItem carries a purchase.
            val isPurchased = purchase != null

            if (isPurchased) {
                holder.price.visibility = View.GONE
                holder.statusIcon.visibility = View.VISIBLE
            } else {
                if (details.productType == "subs") {
                    holder.price.text = ctx.getString(R.string.subscribed_label)
                }
                holder.price.visibility = View.VISIBLE
                holder.statusIcon.visibility = View.GONE
            }

            holder.description.text = if (isPurchased) {
                // A purchaseTime of 0 or more is shown as a formatted date, while a negative one
                // falls back to the plain purchased label.
                if (purchase != null && purchase.purchaseTime >= 0) {
                    ctx.getString(R.string.purchased_on, dateFormatter.formatDate(purchase.purchaseTime))
                } else {
                    ctx.getString(R.string.purchased_label)
                }
            } else {
                BillingPriceFormatter.getPriceTypeLabel(ctx, details)
            }

            holder.itemView.setOnClickListener {
                listener?.onPurchaseSelected(pai)
            }


            // For example, binding 0, 1, 2 while scrolling down plays the enter animation each
            // time; binding 1 after 2 when scrolling back plays the exit animation.
            if (animate) {
                // the animation depends on whether this position comes after the last bound one
                val animationResId = if (position > lastPosition) {
                    AnimRes.listItemEnter
                } else {
                    AnimRes.listItemExit
                }
                val animation = AnimationUtils.loadAnimation(ctx, animationResId)
                holder.itemView.startAnimation(animation)
            }
            lastPosition = position
        }

        /**
         * Clears a running animation when a row leaves the window, so a recycled view does not
         * carry it into its next bind.
         */
        fun detach(holder: PurchaseViewHolder) {
            super.onViewDetachedFromWindow(holder)
            if (animate) {
                holder.itemView.clearAnimation()
            }
        }
    }

    companion object {
    }
}
