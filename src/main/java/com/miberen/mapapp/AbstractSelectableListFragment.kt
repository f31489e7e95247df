/*
 * Base list fragment that shows a ListView in multiple-choice mode with an empty-text view, and
 * shows an ad banner when the app is not licensed. The checked rows are saved by
 * onSaveInstanceState, read back in onActivityCreated and re-applied in onResume. updateActionMode
 * then opens, retitles or closes the contextual action bar to match the checked ids. Subclasses
 * provide the callback, usually a CheckedActionModeCallback, which unchecks every row when the bar
 * closes.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

/**
 * A simple fragment to show a list with an optional ad banner.
 * The list view supports selection and action bar.
 *
 */
abstract class AbstractSelectableListFragment protected constructor(private val layoutRes: Int, protected var emptyTextRes: Int) : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Called only when updateActionMode has to start a new action mode.
     */
    abstract fun createActionModeCallback(): ActionMode.Callback

    /**
     * Non-null while the contextual bar is open; set back to null wherever the mode finishes.
     */
    protected var actionMode: ActionMode? = null

    /**
     * Assigned in onCreateView; reading it earlier throws.
     */
    lateinit var listView: ListView
    lateinit var tvEmpty: TextView

    protected val multiSelect = false
    protected val initialEmptyTextRes = emptyTextRes

    /**
     * If choice is enabled for the list.
     */
    protected val choiceEnabled = true

    /**
     * Set 'true' if the consuming sub-class wants to initialize the restoring of the saved instance state.
     *
     * @see .onResume
     */
    var restoreEnabled = true

    /**
     * Stays null when the app is licensed or no controller is created; released in onDestroyView.
     */
    private var helper: AdsController? = null

    /**
     * Null means nothing was restored; an empty array means the restored rows were already
     * applied.
     */
    private var checkedPositions: IntArray? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null && savedInstanceState.containsKey(BKEY_CHECKED_POS)) {
            checkedPositions = savedInstanceState.getIntArray(BKEY_CHECKED_POS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout must contain views with the ids android.R.id.list and android.R.id.empty.
        val rootView = inflater.inflate(layoutRes, container, false)!!

        listView = rootView.findViewById(android.R.id.list)
        listView.onItemClickListener = this
        // Multiple choice lets checkedItemIds and checkedItemPositions report several rows.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        tvEmpty = rootView.findViewById(android.R.id.empty)
        tvEmpty.setText(emptyTextRes)
        listView.emptyView = tvEmpty

        activity?.let {
            if (!AppStorageHelper.isLicensed(it.application)) {
                // The banner is attached only when the layout also has the ads stub; a controller
                // without a stub is still kept and released.
                helper = ActivityRegistry.get(it.applicationContext).createAdsController(it.applicationContext)?.also { ctrl ->
                    rootView.findViewById<ViewStub>(R.id.mapapp_ads_stub)?.let { viewStub ->
                        ctrl.attachBanner(it, viewStub, null)
                    }
                }
            }
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Finishing here keeps the contextual bar from outliving the list it acts on.
        if (actionMode != null) {
            actionMode?.finish()
            actionMode = null
        }

        activity?.let { helper?.release(it) }
    }

    override fun onResume() {
        super.onResume()

        // Saved positions [2, 5] check rows 2 and 5, then updateActionMode counts the checked ids.
        if (restoreEnabled) {
            checkedPositions?.let {
                for (pos in it) {
                    listView.setItemChecked(pos, true)
                }
                if (it.isNotEmpty()) {
                    updateActionMode()
                }
                // Swapped for an empty array so later resumes neither re-check rows nor close the
                // action mode.
                checkedPositions = IntArray(0)
            } ?: run { finishActionMode() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The SparseBooleanArray can hold false entries, so only true ones are kept: {1:true,
        // 3:false, 4:true} saves [1, 4].
        val positions = listView.checkedItemPositions
        val len = positions.size()
        if (len > 0) {
            val tmp = ArrayList<Int>()
            for (i in 0 until len) {
                if (positions.valueAt(i)) tmp.add(positions.keyAt(i))
            }
            outState.putIntArray("bkey.checked.pos", tmp.toIntArray())
        } else {
            // Removing the key stops an older list from being restored.
            outState.remove("bkey.checked.pos")
        }
    }

    protected fun finishActionMode() {
        actionMode?.let {
            it.finish()
            actionMode = null
        }
    }

    /**
     * Two checked ids set the title to "2". invalidate makes the callback run onPrepareActionMode
     * again.
     */
    protected open fun updateActionMode() {
        val ids = checkedItemIds
        if (ids.isNotEmpty()) {
            if (actionMode == null) {
                // Requires the host activity to be an AppCompatActivity.
                actionMode = (activity as AppCompatActivity).startSupportActionMode(createActionModeCallback())
            }
            actionMode?.let {
                it.title = ids.size.toString()
                it.invalidate()
            }
        } else if (ids.isEmpty()) {
            actionMode?.let {
                it.finish()
                actionMode = null
            }
        }
    }

    val checkedItemIds: LongArray
        get() {
            return listView.checkedItemIds
        }

    /**
     * Inner so it can reach listView and actionMode; items holds menu item ids.
     */
    abstract inner class CheckedActionModeCallback(protected val items: List<Int>? = null) : ActionMode.Callback {

        /**
         * Unchecks rows 0 to count-1 and clears actionMode, so the next selection starts a new
         * mode.
         */
        override  fun onDestroyActionMode(mode: ActionMode) {
            val ct = listView.count
            for (pos in 0 until ct) {
                listView.setItemChecked(pos, false)
            }
            actionMode = null
        }

        /**
         * With no items it returns false and the menu stays as it is. Two checked ids disable
         * every listed item.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            items ?: return false
            val idCount = listView.checkedItemIds.size

            // the given items are only enabled if exactly one entry is checked
            items.forEach { id ->
                menu.findItem(id)?.isEnabled = (idCount == 1)
            }

            return true
        }
    }

    companion object {
        private const val BKEY_CHECKED_POS = "bkey.checked.pos"
    }
}
