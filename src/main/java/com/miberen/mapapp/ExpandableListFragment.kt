/*
 * Base fragment that shows an expandable list whose adapter a subclass builds in createAdapter.
 * onCreate stores the host and reads the activity's private preferences, and these must exist
 * before onCreateView. onCreateView builds the adapter off the main thread inside a main-thread
 * coroutine, then installs it, expands each group not saved as collapsed and restores the scroll
 * row. onPause saves the collapsed group indices and the first visible row under the two keys
 * given to the constructor. reloadAdapter repeats the install on the caller's thread, and
 * findFlatPosition maps a layer id to its row in the flattened list.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.PreferenceDefaults
import app.routes.CacheDownloader

abstract class ExpandableListFragment(private val pkeyCollapsedGroups: String, private val pkeyScrollPosition: String) :
    TabFragment(), ExpandableListView.OnChildClickListener {

    /**
     * Set from host in onCreate; null before that.
     */
    private var mapHost: MapEventHandler? = null

    /**
     * Adds the label and the list as a pair only when the list is non-null and non-empty, so
     * groups and children stay aligned by index.
     */
    protected fun addGroupIfNotEmpty(labelRes: Int, groupsList: ArrayList<String>, childrenList: ArrayList<Any>, list: List<*>?) {
        list?.let { l ->
            if (l.isNotEmpty()) {
                groupsList.add(getString(labelRes))
                childrenList.add(l)
            }
        }
    }

    /**
     * The first group is always the built-in label. The TMS group is added only when
     * overlaysBuiltin is non-empty, so an empty or null list gives one group.
     */
    protected open fun buildGroupList(
        builtInLayersLabel: String,
        layerInfosBuiltin: ArrayList<*>,
        overlaysBuiltin: ArrayList<*>?
    ): GroupsAndChildren {
        val groups = ArrayList<String>()
        val children = ArrayList<Any>()

        groups.add(builtInLayersLabel)
        children.add(layerInfosBuiltin)

        overlaysBuiltin?.let { if (it.isNotEmpty()) {
            groups.add(getString(StringIds2.tms_layers))
            children.add(it)
        } }

        return GroupsAndChildren(groups, children)
    }

    class GroupsAndChildren(private val groups: List<String>, private val children: List<Any>) {

        fun getGroups(): List<String> {
            return groups
        }

        fun getChildren(): List<Any> {
            return children
        }
    }

    protected fun getMapHost(): MapEventHandler? = mapHost

    /**
     * Find the flat list position for a given id. The given group and item index will be stored in the provided
     * 'groupAndIndexReuse' object. This object can be accessed/used by subclasses.
     *
     * @param id The id of the item we are looking for.
     * @param groupAndIndexReuse An instance of the [GroupAndIndex] class, ready for re-use instead of
     * creating a new instance for each call.
     *
     * @return Returns the position of the item in the flat list, or -1 if it is not found.
     */
    fun findFlatPosition(id: Long?, groupAndIndexReuse: GroupAndIndex): Int {
        if (id == null) {
            return -1
        }

        // Counts rows as the list shows them: one per group header plus one per child of an
        // expanded group. Example: groups 0 and 1 are both expanded with two children each, and
        // the match is child 1 of group 1. Header 0 makes 1, its children make 3, header 1 makes
        // 4, child 0 makes 5, and the result is 5.
        var flatPosition = 0
        getListAdapter()?.let { adapter ->
            val groupCount = adapter.groupCount
            for (groupIdx in 0 until groupCount) {
                // add the groups position
                flatPosition++
                // Look for the item id in the group if it is expanded
                if (listView.isGroupExpanded(groupIdx)) {
                    val childrenCount = adapter.getChildrenCount(groupIdx)
                    for (childIdx in 0 until childrenCount) {
                        val child = adapter.getChild(groupIdx, childIdx)
                        // Only LayerInfo children are compared; other children are counted as rows
                        // but never match.
                        if (child is CacheDownloader.LayerInfo) {
                            if (child.id == id) {
                                groupAndIndexReuse.group = groupIdx
                                // index gets the flat position, not the child's index within its
                                // group.
                                groupAndIndexReuse.index = flatPosition
                                return flatPosition
                            }
                        }
                        flatPosition++
                    }
                }
            }
        }
        // Also returned when no adapter is set or the item is in a collapsed group.
        return -1
    }

    class GroupAndIndex(var group: Int = 0, var index: Int = 0)

    /** Reused by the lookups of [findFlatPosition]: the group and flat index last found. */
    protected val groupAndIndex = GroupAndIndex()

    /**
     * Assigned in onCreateView, so every method that uses it needs the view to exist.
     */
    lateinit var listView: ExpandableListView

    private lateinit var preferences: SharedPreferences
    protected lateinit var tvEmpty: TextView

    /**
     * Kept so onDestroyView can cancel an adapter build that is still running.
     */
    private var adapterJob: Job? = null

    /**
     * Runs createAdapter on the caller's thread and does nothing if the fragment is detached or no
     * adapter comes back. Groups are expanded from the set onPause last saved, and the scroll
     * position is not restored.
     */
    open fun reloadAdapter() {
        val context = context ?: return
        val activity = activity ?: return
        val inflater = activity.layoutInflater
        createAdapter(context, inflater)?.let { adapter ->
            setListAdapter(adapter)
            listView.setAdapter(adapter)

            val collapsedGroups = PreferenceDefaults.getIntSet(preferences, pkeyCollapsedGroups)
            val groupCount = adapter.groupCount
            for (groupIdx in 0 until groupCount) {
                if (!collapsedGroups.contains(groupIdx)) {
                    listView.expandGroup(groupIdx)
                }
            }

            // The checked positions belong to the rows of the previous adapter.
            listView.clearChoices()
        }
    }

    abstract fun createAdapter(context: Context, inflater: LayoutInflater): ExpandableListAdapter?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = activity

        // The host activity is set before its preferences are read below.
        setHostActivity(activity!!)
        mapHost = host

        preferences = getHostActivity().getPreferences(Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(ResourceIds.expandable_list, container, false)
        tvEmpty = root?.findViewById(android.R.id.empty)!!

        listView = root.findViewById(android.R.id.list)
        listView.setItemsCanFocus(false)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

        val progressBar = root.findViewById<View>(AppResourceIds.progress)
        // Read on the main thread before launching, from the set that onPause writes.
        val collapsedGroups = PreferenceDefaults.getIntSet(preferences, pkeyCollapsedGroups)

        // The scope is not bound to the fragment's lifecycle, which is why onDestroyView cancels
        // this job.
        adapterJob = CoroutineScope(Dispatchers.Main).launch {
            val c = context
            if (c != null) {
                // the adapter is built off the main thread
                val adapter = withContext(Dispatchers.Default) {
                    createAdapter(c, inflater)
                }

                // With a null adapter nothing is installed and the progress bar stays visible.
                if (adapter != null) {
                    setListAdapter(adapter)
                    listView.setAdapter(adapter)
                    listView.setEmptyView(tvEmpty)
                    // An empty adapter leaves the empty view showing and skips expanding, scroll
                    // restore and the child click listener.
                    if (!adapter.isEmpty) {
                        val groupCount = adapter.groupCount
                        for (groupIdx in 0 until groupCount) {
                            if (!collapsedGroups.contains(groupIdx)) {
                                listView.expandGroup(groupIdx)
                            }
                        }
                        onAdapterReady()

                        // The saved value is the firstVisiblePosition stored in onPause, a flat
                        // row that counts headers and children.
                        val pos = preferences.getInt(pkeyScrollPosition, 0)
                        listView.setSelectionFromTop(pos, 0)
                        listView.setOnChildClickListener(this@ExpandableListFragment)
                    }
                    progressBar.visibility = View.GONE
                }
            }
        }

        return root
    }

    override fun onDestroyView() {
        // After cancel, the coroutine does not continue to install the adapter into the destroyed
        // view.
        adapterJob?.cancel()
        adapterJob = null
        super.onDestroyView()
    }

    override fun onPause() {
        // Nothing is written when there is no adapter, so the values saved earlier remain.
        val adapter = getListAdapter()
        val listView = listView
        if (adapter != null) {
            val edit = preferences.edit()
            val groupCount = adapter.groupCount
            // Collapsed indices are saved, not expanded ones, so a group index not seen before
            // opens expanded.
            val collapsedGroups = HashSet<Int>()
            for (groupIdx in 0 until groupCount) {
                if (!listView.isGroupExpanded(groupIdx)) {
                    collapsedGroups.add(groupIdx)
                }
            }
            PreferenceDefaults.putIntSet(edit, pkeyCollapsedGroups, collapsedGroups)
            edit.putInt(pkeyScrollPosition, listView.firstVisiblePosition)
            edit.apply()
        }

        super.onPause()
    }

}
