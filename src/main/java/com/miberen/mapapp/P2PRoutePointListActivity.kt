/*
 * Lets the user edit the waypoints of a point-to-point route, loaded from RouteStore using the
 * "route_id" intent extra. Each edit is wrapped in a PointCommand subclass and passed to the
 * UndoManager: drag reorder, removal, rename, sort, or adding favorites. The undo manager's change
 * callback enables saving and refreshes the undo and redo menu items. Commands change the
 * routePoints list that the list adapter also shows, then refresh the adapter and start a
 * background LengthTask to recompute the total distance. Points carry "label" and "rp.pos"
 * attributes for display, and saving writes the list back to RouteStore and closes the screen.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import common.R as CommonR
import app.routes.FavoritesRepository
import app.routes.RouteStore
import app.dialog2.NameInputDialogFragment
import sensors.GeoPoint
import sensors.RouteInfo
import app.geo.BusyIndicator
import app.geo.CoordinateFormats
import app.geo.DialogHelper
import app.geo.UndoManager
import model.AbstractCommand
import app.geo.UnitConverter
import com.miberen.mapapp.ui.TouchInterceptor

/**
 * View and edit Point2Point-Route-Waypoints with undo-support and re-order-capabilities.
 */
@SuppressLint("NewApi")
class P2PRoutePointListActivity : BaseMenuActivity(), UndoManager.ChangeListener,
    NameInputDialogFragment.NameResultListener {

    /**
     * Holds the request code for the favorites picker and the menu item ids. M_ID_REMOVE and
     * M_ID_RENAME are used only in the context menu and the rest only in the options menu, so
     * M_ID_REMOVE sharing the value 0 with the options "add" item causes no clash.
     */
    companion object {
        private const val REQ_SELECT_FROM_MARKERS = 0
        private const val M_ID_REMOVE = 0
        private const val M_ID_RENAME = 1
        private const val M_ID_UNDO = 2
        private const val M_ID_REDO = 3
        private const val M_ID_SORT = 4
    }

    /**
     * This stays null unless onCreate finds a "route_id" extra, yet onSaveAction dereferences it
     * with !!.
     */
    private var route: RouteInfo? = null
    private lateinit var listView: ListView
    private lateinit var routeLength: TextView
    /**
     * The adapter is given this same list, so ArrayAdapter add, insert and clear and direct edits
     * here all change one list, and that list is what onSaveAction stores.
     */
    private var routePoints: ArrayList<GeoPoint>? = null
    private var adapter: RoutepointListAdapter? = null
    /**
     * Kept so that a new length calculation can cancel one that is still running.
     */
    private var lengthTask: LengthTask? = null
    private lateinit var undoContext: UndoManager

    private val dropListener = TouchInterceptor.DropListener { from, to -> onItemMoved(from, to) }

    private val removeListener = TouchInterceptor.RemoveListener { which -> onItemRemoved(which) }

    /**
     * Called when a dragged row is dropped; a drop onto its own row is ignored, so no no-op
     * command reaches the undo history.
     */
    private fun onItemMoved(from: Int, to: Int) {
        if (from == to) return
        undoContext.execute(MovePointCommand(from, to))
    }

    /**
     * The point whose rename dialog is open; it is set in onContextItemSelected and read when the
     * dialog returns a name.
     */
    private var pendingPoint: GeoPoint? = null

    /**
     * Only the rename action code is handled, and other codes from the dialog are ignored.
     */
    override fun onNameResult(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        if (actionCode == R.id.m_id_rename) {
            pendingPoint?.let { p -> renamePoint(p, name) }
        }
    }

    private fun renamePoint(gPoint: GeoPoint, newName: String) {
        undoContext.execute(RenamePointCommand(gPoint, newName))
    }

    private fun onItemRemoved(position: Int) {
        Toast.makeText(this, "Remove element $position", Toast.LENGTH_SHORT).show()
    }

    /**
     * Stores the edited list as the route's points, confirms with a toast and closes the screen.
     */
    override fun onSaveAction() {
        val routeStore = RouteStore.getInstance(this)
        routeStore.updateRoute(route!!, routePoints!!)

        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()

        finish()
    }

    /**
     * Runs after each command, undo or redo: save stays enabled while the manager reports history,
     * and invalidating the menu makes onPrepareOptionsMenu refresh undo and redo.
     */
    override fun onChanged() {
        canSave = undoContext.hasHistory()
        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            REQ_SELECT_FROM_MARKERS -> {
                // Numbering continues after the current points: with 3 points the first picked
                // favorite gets "rp.pos" 4 and the next gets 5.
                var pointPos = routePoints!!.size + 1
                val favorites = FavoritesRepository.getInstance(this)
                val wpIds = data?.getLongArrayExtra("wps_ids")
                // A null or empty id array leaves the route unchanged.
                if (wpIds != null && wpIds.isNotEmpty()) {
                    val markers = favorites.getByIds(wpIds)!!
                    // All picked favorites go into one composite, so a single undo removes them
                    // together; an empty composite is never executed.
                    val comp = CompositeCommand()
                    for (m in markers) {
                        val gpoint = m.geoPoint()
                        gpoint.setAttribute("label", m.name)
                        gpoint.setAttribute("rp.pos", pointPos.toString())
                        comp.add(AddPointCommand(gpoint))
                        pointPos++
                    }
                    if (!comp.isEmpty()) {
                        undoContext.execute(comp)
                    }
                }
            }
        }
    }

    /**
     * Undo and redo go in group 1 and are always shown, while the add item uses the literal id 0
     * that onOptionsItemSelected matches.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(1, M_ID_UNDO, 0, R.string.undo)
            .setIcon(R.drawable.ic_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(1, M_ID_REDO, 0, R.string.redo)
            .setIcon(R.drawable.ic_redo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 0, 0, R.string.add)
            .setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, M_ID_SORT, 0, R.string.sort).setIcon(R.drawable.ic_sort)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // If the menu has a save item it follows canSave, and undo and redo take their enabled
        // state and title from the undo manager.
        menu.findItem(R.id.m_id_save)?.let { item ->
            item.isEnabled = canSave
        }
        menu.findItem(M_ID_UNDO)?.let { item ->
            item.isEnabled = undoContext.canUndo()
            item.title = undoContext.getUndoText()
        }
        menu.findItem(M_ID_REDO)?.let { item ->
            item.isEnabled = undoContext.canRedo()
            item.title = undoContext.getRedoText()
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            0 -> {
                // Opens the waypoint list as a picker with "req_code" 2, and its result returns to
                // onActivityResult under REQ_SELECT_FROM_MARKERS.
                startActivityForResult(
                    Intent(this, ActivityRegistry.getInstance(this).getWaypointListActivity(this)).apply {
                        putExtra("req_code", 2)
                    },
                    REQ_SELECT_FROM_MARKERS
                )
                true
            }

            M_ID_UNDO -> {
                undoContext.undo()
                true
            }

            M_ID_REDO -> {
                undoContext.redo()
                true
            }

            M_ID_SORT -> {
                undoContext.execute(SortPointsCommand())
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Turned on here and turned back off in onPause.
        BusyIndicator.setEnabled(this, true)

        setContentView(R.layout.act_p2p_route_pointlist)

        listView = findViewById(android.R.id.list)
        val routeNameView = findViewById<TextView>(R.id.act_p2p_route_pointlist_route_name)
        routeLength = findViewById(R.id.act_p2p_route_pointlist_route_length)

        // Without a route id nothing is loaded, the adapter stays null and only the empty view
        // shows.
        val routeId = intent.getLongExtra("route_id", -1)
        if (routeId != -1L) {
            val routeStore = RouteStore.getInstance(this)
            route = routeStore.getRoute(routeId)
            if (route?.name != null) {
                routeNameView.text = route!!.name
            }
            routePoints = routeStore.getPoints(routeId)

            // Each point gets a 1-based "rp.pos" at load, and later moves, removals and sorts do
            // not renumber it, so a row keeps showing the number it was given.
            for (idx in 0..<routePoints!!.size) {
                routePoints!![idx].setAttribute("rp.pos", (idx + 1).toString())
            }

            adapter = RoutepointListAdapter(this, R.layout.p2p_route_pointlist_item, routePoints!!)
            listView.setAdapter(adapter)

            calculateLength()
        }

        listView.setEmptyView(findViewById(R.id.empty_list))
        // The casts that follow require the layout's list view to be a TouchInterceptor, which
        // reports drag drops and removals to the two listeners.
        listView.cacheColorHint = 0
        (listView as TouchInterceptor).setDropListener(dropListener)
        (listView as TouchInterceptor).setRemoveListener(removeListener)
        listView.setDivider(null)
        listView.setSelector(android.R.drawable.list_selector_background)

        registerForContextMenu(listView)

        // A tap opens the same context menu as a long press, offering rename and possibly remove.
        listView.setOnItemClickListener { _, view, _, _ ->
            // show a context menu for the clicked point
            openContextMenu(view)
        }

        // Created at the end of onCreate; commands only run later from user actions.
        undoContext = UndoManager(getString(R.string.undo), getString(R.string.redo))
        undoContext.setListener(this)
    }

    override fun onPause() {
        BusyIndicator.setEnabled(this, false)

        super.onPause()
    }

    /**
     * The -1 resource passed to ArrayAdapter is never inflated, because getView inflates
     * itemLayout itself.
     */
    private inner class RoutepointListAdapter(
        ctx: Context,
        private val itemLayout: Int,
        routePoints: List<GeoPoint>
    ) :
        ArrayAdapter<GeoPoint?>(ctx, -1, routePoints) {
        private val inflater = LayoutInflater.from(ctx)

        /**
         * Created once and reused to format the coordinates of every row.
         */
        private val formatter = CoordFormatFactory.createFromDefaultPrefs(ctx)

        inner class ViewHolder {
            lateinit var pos: TextView
            lateinit var label: TextView
            lateinit var latLon: TextView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val holder: ViewHolder

            // A recycled row reuses the ViewHolder stored in its tag, so the findViewById lookups
            // run only when a row is first inflated.
            if (convertView == null) {
                v = inflater.inflate(itemLayout, parent, false)
                holder = ViewHolder().apply {
                    pos = v.findViewById(R.id.p2p_route_pointlist_item_pointpos)
                    label = v.findViewById(R.id.p2p_route_pointlist_item_label)
                    latLon = v.findViewById(R.id.p2p_route_pointlist_item_latlon)
                }
                v.tag = holder
            } else {
                v = convertView
                holder = v.tag as ViewHolder
            }

            val gp = getItem(position)
            // The position column shows "rp.pos", and the label column falls back to that number
            // when the point has no label.
            holder.pos.text = this@P2PRoutePointListActivity.getPosition(gp!!)
            holder.label.text = getLabel(gp)
            holder.latLon.text = formatter.format(gp)

            return v
        }
    }

    /**
     * Computes the total distance along routePoints off the main thread and writes the formatted
     * value into routeLength.
     */
    private inner class LengthTask : AsyncTask<Void, Void, Double>() {
        private var running: Boolean = false
        protected override fun doInBackground(vararg params: Void): Double {
            // The flag is set on the background thread, so a task that is queued but not yet
            // started reports not running, and calculateLength will not cancel it.
            running = true

            return CoordinateFormats.getTotalDistance(routePoints!!)
        }

        fun isRunning() = running

        override fun onPostExecute(result: Double?) {
            if (!isCancelled) {
                routeLength.text = getString(
                    R.string.route_length_0,
                    UnitConverter.formatDistance(result!!, null).formatWithValue(applicationContext)
                )
            }
            running = false
        }
    }

    /**
     * Remove is offered only while more than two points remain, so this menu never takes a route
     * below two points.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.add(Menu.NONE, M_ID_RENAME, 0, R.string.rename)
        if (adapter!!.count > 2) {
            menu.add(Menu.NONE, M_ID_REMOVE, 0, CommonR.string.remove)
        }
    }

    /**
     * menuInfo identifies the row that opened the menu: remove runs as a command, while rename
     * remembers the point and opens a name dialog that answers in onNameResult.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        val selected = adapter?.getItem(info.position)

        return when (item.itemId) {
            M_ID_REMOVE -> {
                undoContext.execute(RemovePointCommand(selected!!))
                true
            }

            M_ID_RENAME -> {
                pendingPoint = selected
                val f = NameInputDialogFragment()
                val args = Bundle()
                // Suggests the current label, or the position number when the point has none.
                args.putString("name.sug", getLabel(pendingPoint!!))
                args.putString("title", getString(R.string.rename))
                args.putInt("action", R.id.m_id_rename)
                f.arguments = args
                DialogHelper.showDialog(this, f)
                true
            }

            else -> false
        }
    }

    private fun getLabel(gPoint: GeoPoint): String {
        // For example, a point with no label and "rp.pos" 3 shows "3", and one with neither
        // attribute shows "--".
        return gPoint.getStringAttribute("label") ?: getPosition(gPoint)
    }

    private fun getPosition(gPoint: GeoPoint): String {
        return gPoint.getStringAttribute("rp.pos") ?: "--"
    }

    private fun calculateLength() {
        // A task still computing is cancelled so its stale result is not shown, then a fresh task
        // starts on the current list.
        if (lengthTask?.isRunning() == true) lengthTask?.cancel(true)

        lengthTask = LengthTask().apply {
            execute()
        }
    }


    /**
     * Base class for Commands using [GeoPoint]s.
     *
     * @param point The [GeoPoint] to be stored for later modification.
     */
    private abstract inner class PointCommand(protected val point: GeoPoint?) :
        AbstractCommand() {
        /**
         * The default description is null; every concrete command except the composite overrides
         * it with a string.
         */
        override val description: String? get() = null

        protected fun refreshAdapter() {
            adapter?.notifyDataSetChanged()
        }

        /**
         * Used by commands that change which points are listed or their order, since the length
         * depends on both; rename calls only refreshAdapter.
         */
        protected fun notifyChanged() {
            refreshAdapter()
            calculateLength()
        }
    }

    /**
     * Group multiple [AbstractCommand]s into a single one.
     */
    private inner class CompositeCommand : PointCommand(null) {
        private val commands: ArrayList<AbstractCommand> = ArrayList()
        override fun undo() {
            // Children are undone from last to first, so each one sees the list as it left it;
            // each child refreshes itself, and the composite refreshes once more.
            for (i in commands.indices.reversed()) {
                val c = commands[i]
                c.undo()
            }
            notifyChanged()
        }

        fun add(op: AbstractCommand) {
            commands.add(op)
        }

        fun isEmpty() = commands.size == 0

        override fun execute() {
            for (c in commands) {
                c.execute()
            }
            notifyChanged()
        }
    }

    /**
     * Move a [GeoPoint] from one position to another in the list.
     *
     * @param from The source position.
     * @param to   The target position.
     */
    private inner class MovePointCommand(private val from: Int, private val to: Int) : PointCommand(null) {
        /**
         * For [A,B,C] with from 0 and to 2, execute removes A and inserts it at 2, giving [B,C,A];
         * undo removes index 2 and reinserts it at 0, giving [A,B,C] again.
         */
        override fun undo() {
            // now move it back
            val b: GeoPoint = routePoints!!.removeAt(to)
            routePoints!!.add(from, b)
            notifyChanged()
        }

        override fun execute() {
            val b: GeoPoint = routePoints!!.removeAt(from)
            routePoints!!.add(to, b)
            notifyChanged()
        }

        override val description: String get() {
            return getString(R.string.move)
        }
    }

    /**
     * Remove a [GeoPoint] from the list.
     *
     * @param p The [GeoPoint] to remove.
     */
    private inner class RemovePointCommand(p: GeoPoint) : PointCommand(p) {
        private var index = 0

        /**
         * An index of -1 means execute found nothing to remove, so undo inserts nothing either.
         */
        override fun undo() {
            if (index != -1) {
                // Inserting through the adapter writes into the shared routePoints list at the
                // slot recorded by execute.
                adapter?.insert(point, index)
                notifyChanged()
            }
        }

        override fun execute() {
            // The index is captured at execute time so undo can reinsert at the original slot; -1
            // means the point was not in the list, and then both execute and undo leave the list
            // unchanged. The point is found by identity, as a route may pass one place twice.
            index = routePoints?.indexOfFirst { it === point } ?: -1
            if (index != -1) {
                routePoints!!.removeAt(index)
                notifyChanged()
            }
        }

        override val description: String get() {
            return getString(CommonR.string.remove)
        }
    }

    /**
     * Add a [GeoPoint] to a [RouteInfo].
     *
     * @param p The newly added [GeoPoint].
     */
    private inner class AddPointCommand(p: GeoPoint) : PointCommand(p) {
        override fun undo() {
            // Removal is by identity, so an equal point elsewhere in the route stays.
            routePoints!!.removeAll { it === point }
            notifyChanged()
        }

        override fun execute() {
            // The adapter appends to the shared list, so the point ends up last in routePoints.
            adapter?.add(point)
            notifyChanged()
        }

        override val description: String get() {
            return getString(R.string.add)
        }
    }

    /**
     * Rename a [GeoPoint].
     *
     * @param p The [GeoPoint] to rename.
     */
    private inner class RenamePointCommand(p: GeoPoint, private val newName: String) : PointCommand(p) {
        /**
         * Captured when the command is built, before execute runs; if the point had no label, undo
         * writes an empty string.
         */
        private val oldName: String? = p.getStringAttribute("label")

        override fun undo() {
            point?.setAttribute("label", oldName ?: "")
            refreshAdapter()
        }

        override fun execute() {
            point?.setAttribute("label", newName)
            refreshAdapter()
        }

        override val description: String get() {
            return getString(R.string.rename)
        }
    }

    /**
     * Sort the points of the list in their natural order.
     */
    private inner class SortPointsCommand : PointCommand(null) {
        /** The order before the sort, restored by undo. */
        private var previous = ArrayList<GeoPoint>()

        /**
         * Clears the list and restores the order that execute copied into previous.
         */
        override fun undo() {
            adapter!!.clear()
            adapter!!.addAll(previous)
            notifyChanged()
        }

        override fun execute() {
            // Copies the current order, one adapter item at a time, before clearing the list.
            val adptr = adapter
            val tmpList = ArrayList<GeoPoint>()
            for (i in 0..<(adptr?.count ?: 0)) {
                adapter?.getItem(i)?.let { gp ->
                    tmpList.add(gp)
                }
            }

            adapter!!.clear()
            // The copy is taken before tmpList is sorted, so previous keeps the unsorted order.
            previous = ArrayList(tmpList)

            // sort() with no comparator depends on GeoPoint's natural ordering.
            tmpList.sort()


            // Inserting each sorted point at its index rebuilds the shared list in sorted order.
            for (i in tmpList.indices) {
                adapter!!.insert(tmpList[i], i)
            }

            notifyChanged()
        }

        override val description: String get() {
            return getString(R.string.sort)
        }
    }
}
