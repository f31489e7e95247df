package com.miberen.mapapp

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * Dialog with tabs (a ViewPager will be used in this case) to manage all the layers.
 */
open class MapLayerToggleTabsDialogFragment : DialogFragment {

    /**
     * the number of tabs shown in the [TabLayout].
     */
    enum class TabsType {
        TwoTabs,
        ThreeTabs
    }

    /**
     * A [FragmentPagerAdapter] instance holding up to 3 tabs. No more.
     */
    private inner class LayerTabsAdapter constructor(fm: FragmentManager) : FragmentPagerAdapter(fm,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        // lazy load the tabs here. It will also mean that only the needed tabs will be created.
        private val firstTab = lazy { createTab(0) }
        private val secondTab = lazy { createTab(1) }
        private val thirdTab = lazy { createTab(2) }

        private fun firstFragment(): Fragment {
            return firstTab.value
        }

        private fun secondFragment(): Fragment {
            return secondTab.value
        }

        private fun thirdFragment(): Fragment {
            return thirdTab.value
        }

        override fun getPageTitle(i: Int): String {
            val id = when (i) {
                0 -> StringIds2.layers
                // These titles must match the fragment chosen in createTab(1). With TwoTabs,
                // position 1 is the overlay list; otherwise it is the toggle tab.
                1 -> if (tabsType == TabsType.TwoTabs) StringIds2.overlays else StringIds2.toggleLayers
                2 -> StringIds2.overlays
                else -> StringIds2.layers
            }
            return getString(id)
        }

        override fun getCount(): Int {
            return if (tabsType == TabsType.TwoTabs) 2 else 3
        }

        /**
         * Every position above 1 maps to the third tab. With TwoTabs, getCount is 2, so the pager
         * never requests position 2.
         */
        override fun getItem(i: Int): Fragment {
            return when (i) {
                0 -> firstFragment()
                1 -> secondFragment()
                else -> thirdFragment()
            }
        }

        /**
         * The item id equals the position, so each child fragment is tied to its position index.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    /**
     * The host.
     */
    private var host: IMapEventHandler? = null

    /**
     * the id of the map view in the containing activity.
     */
    private var mapViewId = 0

    /**
     * Flag that indicates, if this is embedded instead of being shown as a dialog.
     */
    private var embedded = false

    /**
     * By default, show the 'Close' button.
     */
    private var showCloseButton = true

    /**
     * By default, show the 'Clear' and 'Manage Layer' buttons
     */
    private var showManageAndClearButton = true

    /**
     * Show a limited number of tabs; see [TabsType].
     */
    private val tabsType: TabsType

    /**
     * If any of the overlays is visible.
     */
    private val hasEnabledOverlay: Boolean
        get() {
            host?.getOverlayManager()?.let { overlayManager ->
                for (pOverlay in overlayManager.getVisibleOverlays()) {
                    if (pOverlay.isEnabled) return true
                }
            }
            return false
        }

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var btClear: Button

    /**
     * Default constructor.
     */
    constructor() : this(TabsType.ThreeTabs)

    /**
     * The public no-argument constructor always gives ThreeTabs. Subclasses pass a different type
     * here.
     */
    protected constructor(tabsType: TabsType) : super() {
        this.tabsType = tabsType
    }

    /**
     * Convenience-method to get the `SharedPreferences` instance for the related [Activity]
     *
     * @return the preferences instance.
     */
    private fun activityPreferences(): SharedPreferences {
        return requireActivity().getPreferences(Activity.MODE_PRIVATE)
    }

    /**
     * If there is anything to clear.
     */
    private fun canClear(): Boolean {
        return host?.let {
            // With an active layer id of -1, clearing depends on visible overlays. Any other id,
            // or having no host, counts as clearable.
            if (it.getActiveLayerId() == -1L) hasEnabledOverlay else true
        } ?: true
    }

    /**
     * A [Fragment] for the tab.
     *
     * @param pos the position.
     * @return a dialog-tab.
     */
    protected open fun createTab(pos: Int): Fragment {
        // Positions beyond 2 throw IllegalStateException.
        return when (pos) {
            0 -> LayerListFragment()
            1 -> if (tabsType == TabsType.TwoTabs) OverlayListTabFragment() else MapLayerToggleTabFragment()
            2 -> OverlaysFragment()
            else -> throw IllegalStateException("Illegal position $pos")
        }
    }

    fun setClearEnabled(enable: Boolean) {
        // btClear is lateinit and only assigned in onCreateView. Calling this earlier throws
        // UninitializedPropertyAccessException.
        btClear.isEnabled = enable
    }

    fun updateClearButton() {
        setClearEnabled(canClear())
    }

    /** A tab changed the map's layers: the clear button follows. */
    fun refreshLayers() {
        updateClearButton()
    }

    /** The overlay list tab has checked rows, so there is something to clear, or none. */
    fun setHasCheckedItems(checked: Boolean) {
        setClearEnabled(checked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments, the field initialisers above stay in effect.
            mapViewId = it.getInt("mapview_id", 0)
            embedded = it.getBoolean("emb", false)
            showCloseButton = it.getBoolean("show.close.bt", true)
            showManageAndClearButton = it.getBoolean("show.manage_and_clear.bt", true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null activity gives a null host. An activity that does not implement IMapEventHandler
        // throws ClassCastException.
        host = activity as IMapEventHandler?
        val view = inflater.inflate(R.layout.fragment_layer_tabs, container, false)
        // the pager
        viewPager = view.findViewById<View>(R.id.pager) as ViewPager
        viewPager.adapter = LayerTabsAdapter(childFragmentManager)
        // The limit is at least the tab count, so every tab is kept alive once created.
        viewPager.offscreenPageLimit = if (tabsType == TabsType.TwoTabs) 2 else 3

        // the tab layout
        tabLayout = view.findViewById<View>(R.id.pager_tab_strip) as TabLayout
        tabLayout.setupWithViewPager(viewPager)

        // the buttons
        val vs = view.findViewById<View>(R.id.vs) as ViewSwitcher
        // When these buttons are hidden, no tab listener is registered, so the clear state is only
        // refreshed here and in onResume.
        if (showManageAndClearButton) {
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    updateClearButton()
                    // Tab 0 shows the switcher's first child, and every other tab shows the
                    // second.
                    val displayedChild = if(tab.position == 0)  0 else 1
                    if (displayedChild != vs.displayedChild)
                        vs.displayedChild = displayedChild
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })

        } else
            vs.visibility = View.GONE

        val btClose = view.findViewById<View>(R.id.bt_close) as Button
        if (showCloseButton) {
            btClose.setOnClickListener { dismiss() }
            (view.findViewById<View>(R.id.bt_manage_layer) as Button).setOnClickListener {
                host?.also { h ->
                    h.setSelectedLayer(-1)
                }
                dismiss()
            }
        } else {
            btClose.visibility = View.INVISIBLE
        }

        btClear = view.findViewById<View>(R.id.bt_clear_overlay) as Button

        // This must run after btClear is assigned, because updateClearButton reads it.
        updateClearButton()

        btClear.setOnClickListener {
            // The current tab is refreshed so it shows the cleared state. The button is then
            // disabled directly instead of calling canClear again.
            host?.setCheckedLayer(-1)
            val tabFragment = (viewPager.adapter as LayerTabsAdapter).getItem(viewPager.currentItem)
            (tabFragment as TabFragment?)?.onResumeFragment()
            btClear.isEnabled = false
        }

        // Dialog settings only apply when the fragment is not embedded. requestFeature is only
        // accepted before the window's content is added.
        if (!embedded) {
            dialog?.setCanceledOnTouchOutside(true)
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }

        return view
    }

    override fun onPause() {
        // The tab is stored in the activity's own preferences and restored in onResume.
        val currentTab = viewPager.currentItem
        activityPreferences().edit().also {
            it.putInt("last_tab", currentTab)
            it.apply()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val last = activityPreferences().getInt("last_tab", 0)
        // Page 0 is the pager's starting page, so only other saved positions need to be applied.
        if (last > 0) {
            viewPager.currentItem = last
        }
        updateClearButton()
    }

    companion object {
    }
}
