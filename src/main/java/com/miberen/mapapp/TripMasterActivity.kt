/*
 * Shows live trip values from a bound TrackingService in a grid of field cells, with a status
 * strip in the action bar and an options menu for tracking, field selection and settings. Binder
 * callbacks only post bit-coded messages to a main-thread Handler, and the handler refreshes the
 * TrackingInfoPanel, repeats that refresh every 500 ms while tracking, and redraws the status
 * views and menu from the service state. The service is bound in onResume and unbound in onPause.
 * A double tap, or the "edit" entry of a cell's popup menu, opens an enlarged copy of one field in
 * a PopupWindow that spans the cell and a neighbouring one.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.dialog2.DialogResultListener
import app.dialog2.MultiChoiceDialog
import app.dialog2.TimedMultiChoiceDialog
import app.dialog2.UnitPickerDialog
import app.geo.BitFlags
import app.geo.BusyIndicator
import app.geo.DialogHelper
import app.geo.Logger
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity
import com.miberen.mapapp.ui.AGridLayout
import com.miberen.mapapp.views.SyncableView
import navigation.NavigationState
import res.AppStrings
import res.TripPopupIds
import sensors.GeoPoint
import sensors.NetworkInfo2
import theme.AnimRes
import theme.BoolResIds
import theme.CommonStrings
import theme.Dimens

/**
 * An Activity that uses the [TrackingService] to get current
 * location info and shows the info via a grid of field [View]s.
 */
class TripMasterActivity : TrackingActivity(), UnitPickerDialog.UnitPickerListener, DialogResultListener, View.OnClickListener {

    /**
     * Screen rectangle running from the top-left corner of one grid cell to the bottom-right
     * corner of another, used to place and size the enlarged field popup.
     */
    private class PopupBounds(topLeft: View, bottomRight: View) {
        /** Standard gravity to show the view on the screen. */
        val gravity: Int
        /**
         * Screen coordinates of the top-left cell's corner, passed unchanged to showAtLocation.
         */
        val x: Int
        val y: Int
        /**
         * Width and height reach the far edge of the bottom-right cell, so they include any
         * margins between the two cells.
         */
        val width: Int
        val height: Int

        /**
         * Example: the top-left cell is at (0,100) and the bottom-right cell is at (300,400) with
         * size 300x300, so x=0, y=100, width=600 and height=600.
         */
        init {
            gravity = Gravity.NO_GRAVITY
            val loc = IntArray(2)
            topLeft.getLocationOnScreen(loc)
            x = loc[0]
            y = loc[1]
            bottomRight.getLocationOnScreen(loc)
            val tmpX = loc[0] + bottomRight.width
            val tmpY = loc[1] + bottomRight.height
            width = tmpX - x
            height = tmpY - y
        }
    }

    /**
     * Flag to indicate that the service was bound.
     */
    private var isBound = false

    /**
     * The AGridLayout that holds one inflated cell per grid slot. It is assigned in onCreate
     * before anything reads it.
     */
    private lateinit var rootView: AGridLayout
    private var adHandle: AdsController? = null
    /**
     * Grid size chosen in onCreate, and used again by getPopupBounds to detect the last column and
     * the last row.
     */
    private var columns = 0
    private var rows = 0

    private lateinit var statusViewFlipper: ViewFlipper

    private var gestureDetector: GestureDetector? = null
    private var popupWindow: PopupWindow? = null

    private lateinit var tripMasterController: TrackingInfoPanel

    /**
     * Scratch result of collectHitViews, reset on each findChildViewAt call.
     */
    private var hitView: View? = null
    /**
     * Bound to the main looper, so binder callbacks reach the views only through this handler.
     * msg.what is a bit set, and one message can trigger several of the steps below.
     */
    private val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Bit 1 asks for a single panel refresh.
            if ((msg.what and 1) == 1) {
                tripMasterController.update()
            }

            // Bit 2 refreshes and then reschedules itself, which forms a 500 ms refresh loop. Only
            // removeMessages(2) stops it.
            if ((msg.what and 2) == 2) {
                tripMasterController.update()
                sendEmptyMessageDelayed(2, 500)
            }

            // Bit 4 reads the service state and updates the menu, the status strip and the panel.
            // A RemoteException from getState is reported, and the rest of this step is skipped.
            if ((msg.what and 4) == 4) {
                try {
                    val trackingService = trackingService
                    if (trackingService != null) {
                        val state = trackingService.getState()
                        refreshOptionsMenu(state)
                        updateStatusViews(state)
                        // If the state has any bit of mask 5760, the refresh loop is restarted.
                        // removeMessages first makes sure two loops never run at the same time.
                        if (BitFlags.hasFlag(state, 5760)) {
                            removeMessages(2)
                            sendEmptyMessage(2)
                        } else if (state == 0) {
                            // A zero state stops the refresh loop. Any other state leaves the loop
                            // as it is.
                            removeMessages(2)
                        }
                        tripMasterController.onTrackingUpdate(state)
                    }
                } catch (e: RemoteException) {
                    Logger.report(e)
                }

            }
        }
    }

    /**
     * Connects the activity to the service's binder. onResume starts the binding and
     * unbindTrackingService ends it.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The binder must be a TrackingService.TrackingBinder, otherwise this cast throws.
            trackingService = binder as TrackingService.TrackingBinder
            val trackingBinder = trackingService!!

            try {
                trackingBinder.registerCallback(navigationListener)
                tripMasterController.setTrackingService(trackingBinder)
                // The value 5 sets bits 1 and 4 together, so one message gives a first panel
                // refresh and a first read of the state.
                uiHandler.sendEmptyMessage(5)
            } catch (e: RemoteException) {
                Logger.report(e)
            }

            // Set even when registration threw, so a later unbindTrackingService still unbinds.
            isBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                trackingService?.unregisterCallback(navigationListener)
            } catch (e: RemoteException) {
                Logger.report(e)
            }

            // Clearing the reference makes the later ?. calls skip the service until it
            // reconnects.
            trackingService = null
        }
    }

    /**
     * Only the last-location and progress callbacks affect this screen. Each one just posts a
     * message to uiHandler, so the views are never touched on the calling thread.
     */
    private val navigationListener = object : TrackingServiceCallback.TrackingCallbackStub() {
        override fun onLocation(loc: Location, networkInfo: NetworkInfo2?, firstFix: Boolean) {

        }

        // A new last location needs only a panel refresh (bit 1).
        override fun onLastLocation(location: Location?, networkInfo: NetworkInfo2?) {
            uiHandler.sendEmptyMessage(1)
        }

        override fun onPoint(navigationUpdateInfo: NavigationState) {}

        override fun onSegment(newRoutePoint: GeoPoint) {}

        override fun onDuration(duration: Long) {}

        // A progress report triggers a full state re-read (bit 4).
        override fun onProgress(done: Int, total: Int) {
            uiHandler.sendEmptyMessage(4)
        }
    }

    /**
     * Reused buffer for getLocationOnScreen, shared by every level of the collectHitViews
     * recursion.
     */
    private var screenLocation = IntArray(2)
    /**
     * Filled by rootView.getViewPosition as (column, row).
     */
    private val gridPosition = IntArray(2)

    /**
     * Always true, so in onCreateOptionsMenu the tracking action depends only on the state mask.
     */
    private val showCompactAction = true

    /**
     * Looked up again on each access. Nothing is cached here.
     */
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Dismisses the popup window if it is showing.
     *
     * @return `false` in case a showing popup was dismissed, `true` otherwise.
     */
    private fun dismissPopup(): Boolean {
        // The inverted result lets callers write "if (dismissPopup()) handle the event normally".
        popupWindow?.let { pw ->
            if (pw.isShowing) {
                pw.dismiss()
                return false
            }
        }

        return true
    }

    /**
     * Computes the screen bounds of the popup for the given slot view,
     * spanning the slot and its neighbouring slot.
     *
     * @param v The view for which the bounds are needed.
     * @return A `PopupBounds` instance or `null`
     */
    private fun getPopupBounds(v: View): PopupBounds? {
        // Returns null when v is not one of the grid's cells.
        if (!rootView.getViewPosition(v, gridPosition)) return null

        // The popup covers a 2x2 block of cells, moved one cell left or up when the slot is in the
        // last column or row. Example: with 3 columns and 4 rows, slot (2,1) is in the last
        // column, so the block runs from (1,1) to (2,2).
        val popupRight = gridPosition[0] == columns - 1
        val popupBottom = gridPosition[1] == rows - 1
        val v_top_l = rootView.getView(if (popupRight) gridPosition[0] - 1 else gridPosition[0], if (popupBottom) gridPosition[1] - 1 else gridPosition[1])
        val v_bottom_r = rootView.getView(if (popupRight) gridPosition[0] else gridPosition[0] + 1, if (popupBottom) gridPosition[1] else gridPosition[1] + 1)
        // Both corner cells must exist, because the !! throws when getView returns null.
        return PopupBounds(v_top_l!!, v_bottom_r!!)
    }

    /**
     * Finds the innermost deep child view at the provided position.
     * Also takes care that we don't return the item of the grid layout but always the clicked field type.
     *
     * @param vg The root view group.
     * @param x The x position on the screen.
     * @param y The y position on the screen.
     * @return The innermost deep child view or `null`.
     */
    private fun findChildViewAt(vg: View, x: Int, y: Int): View? {
        // Clearing the field first means a stale hit from an earlier tap cannot be returned.
        hitView = null
        collectHitViews(vg, x, y)
        // When the deepest hit is not one of the panel's field views, its parent is returned
        // instead, one level up.
        return hitView?.let {
            if (tripMasterController.config.getViews().contains(it)) it
            else it.parent as View
        }
    }

    /**
     * Depth-first walk in which every view whose screen rectangle contains (x,y) overwrites
     * hitView. At the end it holds the deepest hit, and among overlapping siblings the last one in
     * child order.
     */
    private fun collectHitViews(vg: View, x: Int, y: Int) {
        vg.getLocationOnScreen(screenLocation)
        val r = Rect(screenLocation[0], screenLocation[1], screenLocation[0] + vg.width, screenLocation[1] + vg.height)
        if (r.contains(x, y)) {
            // Children are visited only when their parent contains the point, so subtrees outside
            // the point are skipped.
            hitView = vg
            if (vg is ViewGroup) {
                for (i in 0 until vg.childCount) {
                    collectHitViews(vg.getChildAt(i), x, y)
                }
            }
        }
    }

    /**
     * Handles only double taps. The empty onLongPress override does nothing.
     */
    private inner class DoubleTapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {}

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // When a popup was showing, this double tap only closes it and does not open another.
            if (!dismissPopup()) return true
            // The MotionEvent coordinates are compared against screen rectangles in
            // collectHitViews.
            findChildViewAt(rootView, e.x.toInt(), e.y.toInt())?.also {
                onViewDoubleTapped(it)
            }
            return true
        }
    }

    /**
     * Shows the field of the given slot enlarged in a popup window.
     *
     * @param parent
     */
    private fun onViewDoubleTapped(parent: View) {
        // getFieldType returns -1 for a view that holds no field, and then no popup is created.
        val type = tripMasterController.getFieldType(parent)
        if (type != -1) {
            val bounds = getPopupBounds(parent)
            val context = applicationContext

            val popupContent = tripMasterController.getViewFactory().createView(context, type)
            // Views that support syncing copy the current state of the grid's field, so the popup
            // does not start blank.
            if (popupContent is SyncableView) {
                popupContent.syncWith(parent)
            }
            // The content must contain a view with the id TripPopupIds.popupButton. It becomes the
            // close button.
            popupContent.findViewById<View>(TripPopupIds.popupButton).apply {
                setBackgroundResource(DrawableIds.popup_close_bg)
                setOnClickListener { v -> onPopupClick(v) }
            }

            // The last argument makes the popup focusable, so it receives key events while it is
            // shown.
            val popupWindow = PopupWindow(popupContent, bounds!!.width, bounds.height, true)
            popupWindow.animationStyle = PopupStyles.popupAnimationStyle

            val backgroundColor = ContextCompat.getColor(applicationContext, ColorIds.popup_background)
            popupWindow.setBackgroundDrawable(ColorDrawable(backgroundColor))
            // With NO_GRAVITY, bounds.x and bounds.y are used as absolute screen coordinates.
            popupWindow.showAtLocation(rootView, bounds.gravity, bounds.x, bounds.y)

            // The popup view is registered with the panel so it receives updates like the grid
            // cells, and it is unregistered on any dismissal path.
            tripMasterController.registerView(popupContent, type)
            popupWindow.setOnDismissListener { tripMasterController.unregisterView(popupContent) }

            // Stored so that dismissPopup, the back key and onPause can close it.
            this.popupWindow = popupWindow
        }
    }

    /**
     * Click handler of the popup's close button.
     */
    private fun onPopupClick(@Suppress("UNUSED_PARAMETER") v: View) {
        dismissPopup()
    }

    /**
     * Unbinds from the [TrackingService] if it is bound.
     */
    private fun unbindTrackingService() {
        Logger.log(TripMasterActivity::class.java.name + "#unbindService()")
        // Only unbinds after a successful bindService, because unbinding a connection that was
        // never bound throws.
        if (isBound) {
            try {
                trackingService?.unregisterCallback(navigationListener)
                // The callback is unregistered first, so no updates arrive for a connection that
                // is being dropped.
                unbindService(serviceConnection)
                isBound = false
            } catch (e: RemoteException) {
                Logger.report(e)
            }

        }
    }

    /**
     * The state argument is not read. The menu is rebuilt through onCreateOptionsMenu, which reads
     * the state again.
     */
    private fun refreshOptionsMenu(state: Int) {
        invalidateOptionsMenu()
    }

    /**
     * Chooses the ViewFlipper child from the state bits: child 2 shows waiting details, child 1 a
     * compact active label and child 0 the idle view. When none of the cases apply, the current
     * child stays as it is.
     */
    private fun updateStatusViews(state: Int) {
        val flipper = statusViewFlipper
        val currentView = flipper.displayedChild

        val hasWaitingForFixFlag = BitFlags.hasFlag(state, 128)
        val hasWaitingForGpsProviderFlag = BitFlags.hasFlag(state, 256)
        val hasWaitingForWifiFlag = BitFlags.hasFlag(state, 512)
        val hasWaitingForGPSFlag = BitFlags.hasFlag(state, 1024)
        val hasWaitingForNetworkFlag = BitFlags.hasFlag(state, 4096)

        // The fix flag and the GPS-provider flag count as one condition, since both go to the
        // title line. Example: a state with only the fix and Wi-Fi flags gives count 2.
        var count = 0
        if (hasWaitingForFixFlag || hasWaitingForGpsProviderFlag) count++
        if (hasWaitingForWifiFlag) count++
        if (hasWaitingForGPSFlag) count++
        if (hasWaitingForNetworkFlag) count++

        if (count == 1) {
            // A single condition uses only the title, except the network case, which also shows a
            // provider label in the detail line.
            if (hasWaitingForFixFlag || hasWaitingForGpsProviderFlag) {
                flipper.findViewById<TextView>(AppResourceIds.statusTitle).setText(if (hasWaitingForFixFlag) StringIds.waiting_for_fix else StringIds.waiting_for_gps_provider)
                flipper.findViewById<View>(AppResourceIds.statusDetail).visibility = View.GONE
                if (currentView != 2) flipper.displayedChild = 2
            } else if (hasWaitingForWifiFlag || hasWaitingForGPSFlag) {
                flipper.findViewById<TextView>(AppResourceIds.statusTitle).setText(if (hasWaitingForWifiFlag) StringIds.waiting_for_wifi else AppStrings.waiting_for_gps)
                flipper.findViewById<View>(AppResourceIds.statusDetail).visibility = View.GONE
                if (currentView != 2) flipper.displayedChild = 2
            } else if (hasWaitingForNetworkFlag) {
                flipper.findViewById<TextView>(AppResourceIds.statusTitle).setText(CommonStrings.waiting_for_location)
                flipper.findViewById<TextView>(AppResourceIds.statusDetail).apply {
                    visibility = View.VISIBLE
                    setText(ProviderLabel.getLabel(if (hasWaitingForNetworkFlag) "gps" else "network"))
                }
                if (currentView != 2) flipper.displayedChild = 2
            }
        } else if (count > 1) {
            // With several conditions, the title shows only the fix condition. A state that has
            // the GPS-provider flag but not the fix flag hides the title.
            flipper.findViewById<TextView>(AppResourceIds.statusTitle).apply {
                if (hasWaitingForFixFlag) {
                    setText(StringIds.waiting_for_fix)
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

            flipper.findViewById<TextView>(AppResourceIds.statusDetail).apply {
                // The detail line joins Wi-Fi and GPS waits with " / " when both are set, and is
                // hidden when neither is.
                visibility = if (hasWaitingForWifiFlag || hasWaitingForGPSFlag) {
                    when {
                        hasWaitingForWifiFlag && hasWaitingForGPSFlag -> text = "${getString(StringIds.waiting_for_wifi)} / ${getString(AppStrings.waiting_for_gps)}"
                        hasWaitingForWifiFlag -> setText(StringIds.waiting_for_wifi)
                        else -> setText(AppStrings.waiting_for_gps)
                    }
                    View.VISIBLE
                } else View.GONE
            }

            if (currentView != 2) flipper.displayedChild = 2
        } else {
            // With no waiting flags, any bit of mask 54 shows the compact active label.
            if (BitFlags.hasFlag(state, 54)) {
                flipper.findViewById<TextView>(AppResourceIds.statusCompact).also { tv ->
                    tv.setText(StringIds.status_active)
                }
                if (currentView != 1) {
                    flipper.displayedChild = 1
                }
            } else if (state == 0 && currentView != 0) {
                // Only a zero state returns to the idle child. Other states with no matching bits
                // keep the current child.
                flipper.displayedChild = 0
            }
        }
    }

    /**
     * Action code 2 matches the code passed to GroupDialogHelper.showGroupDialog from the cell
     * menu. The "used_field" extra names the field being replaced, and the selection must be a
     * ValueSelection.
     */
    override fun onDialogResult(actionCode: Int, selected: UnitPickerDialog.Selection, returnData: Intent?) {
        if (actionCode == 2 && returnData != null && returnData.hasExtra("used_field")) {
            val oldFieldType = returnData.getIntExtra("used_field", -1)
            (selected as UnitPickerDialog.ValueSelection).apply {
                tripMasterController.replaceField(oldFieldType, selected.value())
            }
        }
    }

    override fun onMultiSelectDialogResult(actionCode: Int, selected: Array<UnitPickerDialog.Selection>, returnData: Intent?) {

    }

    /**
     * Action 405 matches the "action" argument set in showTypePicker. The selected values come
     * from "slct.retvals.arr", so they are field type ids.
     */
    override fun onRetvalsSelected(actionCode: Int, selected: IntArray) {
        when (actionCode) {
            405 -> {
                for (type in selected) tripMasterController.resetField(type)
                uiHandler.sendEmptyMessage(1)
            }
        }
    }

    /**
     * Each reset is followed by a bit-1 message, so the grid redraws without waiting for the next
     * update.
     */
    private fun resetAllFields() {
        tripMasterController.resetFields()
        uiHandler.sendEmptyMessage(1)
    }

    /**
     * Resets one field type and then posts a bit-1 refresh.
     */
    private fun resetField(selectedType: Int) {
        tripMasterController.resetField(selectedType)
        uiHandler.sendEmptyMessage(1)
    }

    /**
     * Shows a multi choice dialog listing the default field types.
     */
    private fun showTypePicker() {
        // Only resettable fields are offered. typeIds and typeLabels are filled together, so index
        // i of the labels belongs to index i of the return values.
        val activeTypeIds = tripMasterController.getFieldTypes()
        val typeIds = ArrayList<Int>()
        val typeLabels = ArrayList<String>()

        activeTypeIds.forEach { type ->
            if (tripMasterController.isFieldResettable(type)) {
                typeIds.add(type)
                typeLabels.add(TrackingInfoPanel.getFieldLabel(this, type))
            }
        }

        val size = typeIds.size

        val selectorItems = typeLabels.toTypedArray()
        val selectedIds = IntArray(size)
        for (i in 0 until size) selectedIds[i] = typeIds[i]

        // When no service is bound, the state counts as 0 and the untimed dialog is used.
        val curState = trackingService?.getState() ?: 0
        val isTracking = BitFlags.hasFlag(curState, 384)
        // A state with any bit of mask 384 gives a TimedMultiChoiceDialog, with the extra "timed"
        // and auto-close arguments below.
        val dlg: DialogFragment = if (isTracking) TimedMultiChoiceDialog() else MultiChoiceDialog()
        val b = Bundle()
        b.putString("title", getString(StringIds.choose_fields))
        b.putString("bt.pos.txt", getString(StringIds.choose_fields))
        b.putStringArray("slct.arr", selectorItems)
        b.putIntArray("slct.retvals.arr", selectedIds)
        b.putInt("action", 405)
        if (isTracking) {
            b.putBoolean("timed", true)
            b.putInt("autoCloseResId", StringIds.auto_close_msg)
        }
        dlg.arguments = b
        DialogHelper.show(this, dlg)
    }

    /**
     * The gesture detector sees each touch first. When it consumes an event, the || skips super,
     * so the views never receive that event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return gestureDetector?.onTouchEvent(ev) == true || super.dispatchTouchEvent(ev)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the given enter and exit animations replace the default
        // transition for this finish.
        overridePendingTransition(AnimRes.enterAnim, AnimRes.exitAnim)
    }

    /**
     * v is a button inside a grid cell, so its parent is the cell that the field type and the
     * popup are looked up by.
     */
    override fun onClick(v: View) {
        val parent = v.parent as View
        val type = tripMasterController.getFieldType(parent)
        val popupMenu = PopupMenu(this, v).apply {
            setOnMenuItemClickListener { menuItem ->
                onPopupMenuItemClick(type, parent, menuItem)
            }
        }

        // The menu ids 1, 2 and 3 here are the cases handled in onPopupMenuItemClick.
        popupMenu.menu.also { menu ->
            menu.add(Menu.NONE, 1, Menu.NONE, "${getString(StringIds.routeGroups)} \u2026")
            menu.add(Menu.NONE, 3, Menu.NONE, StringIds.opt_edit_single_field_lbl)
            // "Reset field" is offered only for default fields, the same set the type picker
            // lists.
            if (tripMasterController.isFieldResettable(type)) menu.add(Menu.NONE, 2, Menu.NONE, StringIds2.resetField)
        }

        popupMenu.show()
    }

    /**
     * Item 3 reuses the double-tap path to show the field enlarged. Unknown ids return false so
     * the menu handles them itself.
     */
    private fun onPopupMenuItemClick(type: Int, parent: View, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            1 -> {
                GroupDialogHelper.showGroupDialog(this@TripMasterActivity, tripMasterController, type, 2, true)
                return true
            }

            2 -> {
                resetField(type)
                return true
            }

            3 -> {
                onViewDoubleTapped(parent)
                return true
            }
        }
        return false
    }

    /**
     * Order matters: the grid cells must exist before DefaultFieldSet and TrackingInfoPanel are
     * built from them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.layoutTripMaster)

        val listener = DoubleTapListener()

        val detector = GestureDetector(this, listener)
        gestureDetector = detector

        rootView = findViewById(AppResourceIds.rootGrid)
        // computeGridSpans returns the grid size as a pair of (columns, rows).
        val colsAndRows = GroupDialogHelper.computeGridSpans(this)
        columns = colsAndRows.first
        rows = colsAndRows.second
        rootView.cols = columns
        rootView.rows = rows
        val fieldElements = ArrayList<View>()

        // Each cell gets the grid margin on top, and on the left except in column 0, so the
        // spacing appears only between cells.
        val size = resources.getDimensionPixelSize(Dimens.gridMargin)
        for (i in 0 until rows) {
            for (k in 0 until columns) {
                layoutInflater.inflate(ResourceIds.layoutGridCell, rootView, false).also {
                    // The cell id is column + row * 10. Example: column 2, row 3 gives id 32.
                    it.id = k + i * 10
                    val lp = AGridLayout.GridLayoutParams(k, i).apply {
                        topMargin = size
                        bottomMargin = 0
                        leftMargin = if (k == 0) 0 else size
                        rightMargin = 0
                    }
                    rootView.addView(it, lp)
                    fieldElements.add(it)
                }
            }
        }

        // The activity class name is passed to the field set along with the cells.
        val fieldSet = DefaultFieldSet.CustomDefaultFields(this, fieldElements, TripMasterActivity::class.java.name)

        val panelController = TrackingInfoPanel(this, layoutInflater, fieldSet, this)
        this@TripMasterActivity.tripMasterController = panelController
        val prefs = preferences
        // Keeps the screen on while the grid is visible, following the "cb_keep_display_active"
        // preference (default false).
        rootView.keepScreenOn = prefs.getBoolean("cb_keep_display_active", false)
        supportActionBar?.also { ab ->
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)

            ab.setDisplayShowCustomEnabled(true)
            ab.setDisplayShowTitleEnabled(false)
            ab.setDisplayUseLogoEnabled(false)

            // The status ViewFlipper lives in the action bar's custom view, and statusViewFlipper
            // is assigned from it here.
            ab.setCustomView(ResourceIds.layoutStatusBar)
            val v: View = ab.customView.findViewById(AppResourceIds.statusFlipper)
            statusViewFlipper = v as ViewFlipper
        }

        val resources = this.resources
        // Phones narrower than or equal to 420 dp get 12 sp text for the compact status label.
        val useCompactText = !resources.getBoolean(BoolResIds.isTablet) && BusyIndicator.screenWidthDp(this) <= 420f
        if (useCompactText) statusViewFlipper.findViewById<TextView>(AppResourceIds.statusCompact).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            12f
        )

        // Ads are created only when the launching intent sets "show_ads". The adHandle is released
        // when leaving through the home button.
        val showAds = intent.getBooleanExtra("show_ads", false)
        if (showAds) {
            adHandle = ActivityRegistry.forActivity(this).createAdProvider(this)
            adHandle?.attach(this)
        }
    }

    /**
     * Called again after each invalidateOptionsMenu, so the tracking action and the icon follow
     * the latest state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var addToMainAsCompactAction = true
        try {
            val curState = trackingService?.getState() ?: 0

            val compact = showCompactAction
            // Since showCompactAction is true, this becomes "the state has no bit of mask 384".
            // Example: state 0 adds action 401 and shows select-fields only if there is room.
            addToMainAsCompactAction = !compact || !BitFlags.hasFlag(curState, 384)
            if (addToMainAsCompactAction) {
                // The icon is resolved from the current state and is always shown in the bar.
                menu.add(0, 401, 0, StringIds.tracking_action).setIcon(ResourceIdResolver.getSecondaryLabelRes(curState)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            // A RemoteException from getState leaves the flag true but adds neither 401 nor the
            // items from prepareOptionsMenu.
            prepareOptionsMenu(menu, curState)
        } catch (e: RemoteException) {
            Logger.report(e)
        }

        // When action 401 is hidden, select-fields is always shown, so the bar keeps one visible
        // action.
        menu.add(0, 405, 0, StringIds.select_fields).setIcon(DrawableIds.ic_select_fields).setShowAsAction(
            if (addToMainAsCompactAction) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_ALWAYS
        )
        menu.add(0, 404, 0, StringIds.reset_values).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.addSubMenu(StringIds.settings).apply {
            add(0, 7, 0, StringIds.options)
            add(0, 8, 0, StringIds.units_and_formats)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return true
    }

    /**
     * Saves the panel configuration after the base class has finished its teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        tripMasterController.saveConfig()
    }

    /**
     * The Back key closes a showing popup first and reaches the default handling only when no
     * popup was open.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // dismiss popup if it is showing
                if (dismissPopup()) super.onKeyDown(keyCode, event) else true
            }
            // The T key leaves the activity with the shared-element exit transition.
            KeyEvent.KEYCODE_T -> {
                finishAfterTransition()
                true
            }
            // Volume down goes to the default handling, the same as any other key.
            KeyEvent.KEYCODE_VOLUME_DOWN -> super.onKeyDown(keyCode, event)
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The ids match those added in onCreateOptionsMenu: 404 reset, 405 pick fields, 7 and 8
     * settings, 401 tracking.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            404 -> {
                resetAllFields()
                true
            }

            405 -> {
                showTypePicker()
                true
            }

            7 -> {
                startActivity(Intent(this, V11OptionsActivity::class.java))
                true
            }

            8 -> {
                startActivity(Intent(this, V11UnitsAndFormatsPreferenceActivity::class.java))
                true
            }

            401 -> {
                TrackingPermissionHelper.handleTrackingAction(this, trackingService)
                true
            }

            // The ad handle, if there is one, is released before the activity finishes through the
            // home button.
            android.R.id.home -> {
                adHandle?.release(this)
                finishAfterTransition()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The 500 ms loop is stopped before unbinding, so no refresh runs after the service is gone,
     * and any popup is closed.
     */
    override fun onPause() {
        super.onPause()
        uiHandler.removeMessages(2)
        unbindTrackingService()
        dismissPopup()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // ?. makes this a no-op when the menu has no item with this id.
        menu.findItem(160914)?.isEnabled = false
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Binding only when not already bound keeps a second connection from being opened when
     * onResume runs again.
     */
    override fun onResume() {
        super.onResume()
        if (!isBound) {
            val serviceIntent = Intent(this, TrackingService::class.java)
            // Flags 0 means BIND_AUTO_CREATE is not set, so this binds only to a running
            // TrackingService. isBound is true from a successful bind until the unbind.
            isBound = bindService(serviceIntent, serviceConnection, 0)
        }
    }

    companion object
}
