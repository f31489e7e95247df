/*
 * Lays out a row or column of data field views over the map and drives their updates through a
 * TrackingInfoPanel. The number of fields comes from computeLayout, which runs as a property
 * initializer before the init block inflates that many items. bind must run before any click or
 * menu action, because those dereference the panel and activity with !!. bind creates the panel,
 * or swaps its field set when the map mode changes, then starts a main-thread handler loop that
 * calls update once per second. Visibility changes, stopUpdates and some menu actions cancel that
 * loop by removing message 1.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import app.dialog2.MultiChoiceDialog
import app.geo.ActivityState
import app.geo.DialogHelper
import app.geo.ViewAnimator2

class OnMapDatafieldContainer(context: Context, attr: AttributeSet) :
    LinearLayout(context, attr), View.OnClickListener {

    /**
     * computeLayout fills all three fields; this class reads only columns.
     */
    class LayoutConfig {
        var columns: Int = 0
        var itemWidth: Int = 0
        var isTablet: Boolean = false
    }

    /**
     * Created on the first bind and kept for later binds; null before that, so menu actions must
     * not run earlier.
     */
    private var datafieldController: TrackingInfoPanel? = null
    private var activity: AppCompatActivity? = null

    /**
     * Side to slide from when showing or hiding; null makes both directions use fades instead.
     */
    internal var positionInfo: ViewAnimator2.Side? = null

    /**
     * Follows the last show or hide call, independent of the view's visibility value.
     */
    var shown = false
        private set

    /**
     * Initialized before the init block runs, so the loop there sees the computed count.
     */
    private val columnCount = computeLayout(context).columns

    /**
     * Holds the value getFieldType returned for the last clicked field; the popup menu actions
     * that follow read it.
     */
    private var selectedIndex = 0

    /**
     * Inflated items in add order; the same list is passed to every field set built by
     * createModeLayout.
     */
    private val datafieldViews = ArrayList<View>()

    /**
     * Starts as Undefined so bind can tell whether the mode changed since the previous call.
     */
    private var mode: ModeKeyResolver.MapMode = ModeKeyResolver.MapMode.Undefined

    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The and-mask lets any odd what run this, but only 1 is ever posted here. Each run
            // re-posts itself one second later, so the loop keeps going until removeMessages(1)
            // cancels the pending message.
            if (msg.what and 1 == 1) {
                datafieldController?.update()
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    fun getDatafieldController(): TrackingInfoPanel? {
        return datafieldController
    }

    init {
        // Tablets stack the fields vertically; phones place them side by side.
        val isTablet = resources.getBoolean(R.bool.tablet)
        orientation = if (isTablet) {
            VERTICAL
        } else {
            HORIZONTAL
        }

        // Each item gets weight 1, so with weightSum equal to the count every item takes an equal
        // share, e.g. a third of the length for 3 columns.
        weightSum = columnCount.toFloat()
        val dfm = resources.getDimensionPixelOffset(R.dimen.dfm)

        //create the desired number of columns
        for (i in 0 until columnCount) {
            val view = View.inflate(context, R.layout.datafield_item, null)
            // Every item inflates the same layout, so each copy gets its own generated id.
            view.id = ViewCompat.generateViewId()
            val params = if (isTablet) {
                // Zero height with weight lets the layout assign height from the weights alone.
                LayoutParams(LayoutParams.MATCH_PARENT, 0)
                    .apply {
                        // Vertical case: items after the first are spaced by dfm above, and each
                        // keeps dfm on its right.
                        topMargin = if (i == 0) 0 else dfm
                        bottomMargin = 0
                        leftMargin = 0
                        rightMargin = dfm
                    }
            } else {
                // Zero width with weight lets the layout assign width from the weights alone.
                LayoutParams(0, LayoutParams.MATCH_PARENT)
                    .apply {
                        topMargin = 0
                        bottomMargin = dfm
                        // Horizontal case: items after the first are spaced by dfm on the left,
                        // and each keeps dfm below.
                        leftMargin = if (i == 0) 0 else dfm
                        rightMargin = 0
                    }
            }

            params.weight = 1f

            addView(view, params)
            datafieldViews.add(view)
        }
    }

    private fun createModeLayout(mode: ModeKeyResolver.MapMode): DefaultFieldSet {
        // Undefined and any mode not listed fall back to RcDefaultFields.
        return when (mode) {
            ModeKeyResolver.MapMode.Goto ->
                DefaultFieldSet.GtDefaultFields(context, datafieldViews)

            ModeKeyResolver.MapMode.Navigation ->
                DefaultFieldSet.NavDefaultFields(context, datafieldViews)

            ModeKeyResolver.MapMode.P2PRouteNavigation ->
                DefaultFieldSet.RtDefaultFields(context, datafieldViews)

            ModeKeyResolver.MapMode.LocateMe ->
                DefaultFieldSet.LocMeDefaultFields(context, datafieldViews)

            else ->
                DefaultFieldSet.RcDefaultFields(context, datafieldViews)
        }
    }

    private fun onPopupItemSelected(popup: PopupMenu, item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ID_SELECT_FIELDS -> {
                GroupDialogHelper.showGroupDialog(
                    activity!!,
                    datafieldController!!,
                    selectedIndex,
                    2310
                )
                true
            }

            MENU_ID_RESET_FIELD -> {
                datafieldController!!.resetField(selectedIndex)
                true
            }

            MENU_ID_REFRESH_FIELDS -> {
                popup.dismiss()
                // Removing pending message 1 before posting a new one keeps a single update chain,
                // and the new message runs an update at once instead of waiting for the next tick.
                handler.removeMessages(1)

                datafieldController!!.resetFields()

                handler.sendEmptyMessage(1)
                true
            }

            MENU_ID_FIELD_CHOOSER -> {
                showFieldChooser()
                true
            }

            MENU_ID_POSITION_INFO -> {
                // Stops the loop, then fades or slides this view out and clears shown.
                handler.removeMessages(1)
                showPositionInfo()
                true
            }

            else -> false
        }
    }

    private fun showFieldChooser() {
        val allFields = datafieldController!!.getFieldTypes()
        val typesList = mutableListOf<Int>()
        val labelsList = mutableListOf<String>()

        // Only resettable types are offered; types and labels are added together, so index i of
        // the label array matches index i of the return-value array.
        allFields.forEach {
            val type = it
            if (datafieldController!!.isFieldResettable(type)) {
                typesList.add(type)
                labelsList.add(TrackingInfoPanel.getFieldLabel(context, type))
            }
        }

        val size = typesList.size
        val labelsArray = labelsList.toTypedArray()
        val retValuesArray = IntArray(size) { typesList[it] }

        // Read here, not in the dialog's apply, where activity is the dialog's own, not yet set.
        val title = activity!!.getString(StringIds2.dialogTitle)
        val dlg = MultiChoiceDialog().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("bt.pos.txt", title)
                putStringArray("slct.arr", labelsArray)
                putIntArray("slct.retvals.arr", retValuesArray)

                // Identifies this dialog by its action code; it equals MENU_ID_FIELD_CHOOSER in
                // value only.
                putInt("action", ACTION_FIELD_CHOOSER)
            }
        }

        DialogHelper.show(activity, dlg)
    }

    fun bind(
        activity: AppCompatActivity,
        service: TrackingService.TrackingBinder,
        mode: ModeKeyResolver.MapMode
    ) {
        this.activity = activity

        // The first bind builds the panel with the field set for mode; later binds keep the panel
        // and swap the field set only when mode differs from the previous bind.
        if (datafieldController == null) {
            datafieldController =
                TrackingInfoPanel(context, activity.layoutInflater, createModeLayout(mode), this)
        } else {
            if (this.mode != mode) {
                datafieldController?.applyConfig(createModeLayout(mode))
            }
        }

        // Stored after the comparison above, so the next bind compares against this one.
        this.mode = mode

        datafieldController?.setTrackingService(service)

        // Clears any pending tick before posting, so repeated binds restart the update chain
        // rather than stack a second one.
        handler.removeMessages(1)
        handler.sendEmptyMessage(1)
    }

    fun isVisibleAndShown(): Boolean {
        // True only when the view is VISIBLE and the last call was attachPositionInfo rather than
        // showPositionInfo.
        return visibility == View.VISIBLE && shown
    }

    fun attachPositionInfo() {
        if (positionInfo == null) {
            ViewAnimator2.showWithFade(context, this)
        } else {
            ViewAnimator2.slideIn(context, this, positionInfo!!)
        }
        shown = true
    }

    fun startUpdates() {
        // Posts message 1 at once, which updates and then reschedules itself every second.
        handler.sendEmptyMessage(1)
    }

    fun stopUpdates() {
        handler.removeMessages(1)

        // Saves the panel's configuration after the loop stops; does nothing before the first
        // bind.
        datafieldController?.saveConfig()
    }

    fun showPositionInfo() {
        if (positionInfo == null) {
            ViewAnimator2.fadeOut(context, this)
        } else {
            ViewAnimator2.slideOut(context, this, positionInfo!!)
        }
        shown = false
    }

    override fun onClick(v: View) {
        //the popup menu
        val parent = (v.parent) as View
        selectedIndex = datafieldController!!.getFieldType(parent)

        val popup = PopupMenu(context, v)
        popup.setOnMenuItemClickListener { item -> onPopupItemSelected(popup, item) }
        val menu = popup.menu

        menu.add(
            0,
            MENU_ID_SELECT_FIELDS,
            0,
            StringHelper.getStringWithSuffix(context, StringIds2.menuSelectFields, "…")
        )

        datafieldController?.let {
            // Reset is offered only when the panel reports the clicked field type as resettable.
            if (it.isFieldResettable(selectedIndex)) {
                menu.add(0, MENU_ID_RESET_FIELD, 0, StringIds2.menuResetField)
            }
        }

        menu.add(0, MENU_ID_FIELD_CHOOSER, 0, StringIds2.menuFieldChooser)

        menu.add(0, MENU_ID_REFRESH_FIELDS, 0, StringIds2.menuRefreshFields)

        menu.add(0, MENU_ID_POSITION_INFO, 0, StringIds2.menuPositionInfo)
        popup.show()
    }

    override fun setVisibility(visibility: Int) {
        // Only GONE stops the loop; INVISIBLE keeps updating, and making the view visible again
        // does not restart it.
        if (visibility == View.GONE) {
            handler.removeMessages(1)
        }
        super.setVisibility(visibility)
    }

    companion object {
        private const val ACTION_FIELD_CHOOSER = 4

        private const val MENU_ID_SELECT_FIELDS = 1
        private const val MENU_ID_RESET_FIELD = 2
        private const val MENU_ID_REFRESH_FIELDS = 3
        private const val MENU_ID_FIELD_CHOOSER = 4
        private const val MENU_ID_POSITION_INFO = 5

        /**
         * Tablets take a sixth of the display width per item and use 6 columns on large screens, 5
         * otherwise. Phones divide by 6 (large) or 4, take 75 % of that and use 4 or 3 columns;
         * e.g. a 1080 px phone that is not large gives 1080 / 4 = 270, times 0.75 = 202, with 3
         * columns.
         */
        fun computeLayout(ctx: Context): LayoutConfig {
            val r = ctx.resources

            return LayoutConfig().apply {
                this.isTablet = r.getBoolean(R.bool.tablet)

                val isLargeScreen = r.getBoolean(R.bool.is_large_screen)
                val widthPx = ActivityState.getDisplaySize(ctx).x
                if (this.isTablet) {
                    this.itemWidth = (widthPx / 6f).toInt()
                    this.columns = if (isLargeScreen) 6 else 5
                } else {
                    var xColumns = if (isLargeScreen) 6f else 4f
                    this.itemWidth = (widthPx / xColumns).toInt()
                    this.itemWidth = (this.itemWidth * 0.75f).toInt()
                    // The divisor used for the width is replaced here by the smaller column count.
                    xColumns = if (isLargeScreen) 4f else 3f
                    this.columns = xColumns.toInt()
                }
            }
        }
    }
}
