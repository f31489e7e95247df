/*
 * Drives the contextual action bar of a waypoint list. It builds the menu and, before each
 * display, shows Open only for exactly one selected item and Rename only for exactly one selected
 * folder, using the activity's view model selection. Clicks are sent to the activity, and delete
 * first asks for confirmation through a dialog. When the mode ends, it clears the selection in
 * both the adapter and the view model. Subclasses can add menu entries, which puts Open and Rename
 * into a submenu beside them.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.ConfirmDialog
import com.miberen.mapapp.BaseRecyclerViewSelectionsAdapter
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.StringResourceIds
import app.geo.DialogHelper
import theme.CommonStrings

abstract class ListActionModeCallback(
    private val listActivity: BaseItemListActivity,
    private val recyclerView: RecyclerView,
    private val title: String?
) : ActionMode.Callback {

    /**
     * The item ids of extra entries share the same space as the constants below, so an id that
     * matches one of them is handled as that built-in action.
     */
    open val menuEntries = emptyList<MenuEntry>()

    /**
     * Returns false for ids not listed here, which includes subclass entries unless the subclass
     * overrides this method.
     */
    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            MENU_ID_PICK_FOLDER -> listActivity.showFolderPicker(listActivity.getListViewModel().listTitle)

            // Only shows the confirm dialog; no deletion happens here. With no folders checked,
            // the message shows just the item count. With 2 folders holding 5 items, it shows the
            // quantity string for 2 folders followed by formatSelectionCount(5) in parentheses.
            MENU_ID_DELETE -> {
                val appCtx = listActivity.applicationContext
                with(listActivity.getListViewModel()) {
                    val selItemCount = selectedIds.size
                    val totalCount = descendantIds.size

                    val confirmDialog = ConfirmDialog()
                    val args = Bundle()
                    // "action" carries the menu id so the dialog's result can be matched to
                    // delete.
                    args.putInt("action", MENU_ID_DELETE)
                    args.putString(
                        "msg",
                        if (selItemCount == 0) {
                            appCtx.getString(
                                StringIds2.delete_confirm_msg,
                                formatSelectionCount(totalCount)
                            )
                        } else {
                            appCtx.getString(
                                StringIds2.delete_confirm_msg,
                                "${
                                    appCtx.resources.getQuantityString(
                                        StringResourceIds.folders,
                                        selItemCount,
                                        selItemCount
                                    )
                                } (${formatSelectionCount(totalCount)})"
                            )
                        }
                    )

                    args.putString("bt.pos.txt", appCtx.getString(CommonStrings.delete))
                    confirmDialog.arguments = args
                    DialogHelper.show(listActivity, confirmDialog)
                }
            }

            ListActionModeCallback.MENU_ID_OPEN -> {
                with(listActivity) {
                    // Open is visible only when descendantIds holds exactly one id, so the first
                    // one is that item.
                    getListViewModel().descendantIds.firstOrNull()?.let {
                        openItem(it)
                    }
                }
            }

            ListActionModeCallback.MENU_ID_RENAME -> {
                with(listActivity) {
                    // selectedIds contains only folder ids, and Rename is visible only when there
                    // is exactly one.
                    getListViewModel().selectedIds.firstOrNull()?.let {
                        showRenameDialog(it)
                    }
                }
            }

            // true exports only the selection, false exports everything.
            ListActionModeCallback.MENU_ID_EXPORT -> listActivity.showExportDialog(true)

            ListActionModeCallback.MENU_ID_EXPORT_ALL -> listActivity.showExportDialog(false)

            MENU_ID_REFRESH -> listActivity.refreshItems()

            else -> return false
        }

        return true
    }

    /**
     * The order values 2, 6, 8, 10 and 12 set the item positions; items added with Menu.NONE as
     * order sort ahead of them.
     */
    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        menu.add(
            Menu.NONE,
            MENU_ID_REFRESH,
            Menu.NONE,
            StringIds2.refresh
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        with(
            menu.add(
                Menu.NONE,
                MENU_ID_PICK_FOLDER,
                2,
                StringIds2.select_folder
            )
        ) {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        if (menuEntries.isEmpty()) {
            menu.add(
                Menu.NONE,
                MENU_ID_OPEN,
                6,
                StringIds2.open
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(
                Menu.NONE,
                MENU_ID_RENAME,
                Menu.NONE,
                StringIds2.rename
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        } else {
            // Extra entries go into this submenu together with Open and Rename, so those two items
            // are not at the menu's top level.
            val subMenu =
                menu.addSubMenu(Menu.NONE, 42, 6, StringIds2.open)
            subMenu.add(
                Menu.NONE,
                MENU_ID_OPEN,
                Menu.NONE,
                StringIds2.open
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            subMenu.add(
                Menu.NONE,
                MENU_ID_RENAME,
                Menu.NONE,
                StringIds2.rename
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            for (e in menuEntries) {
                subMenu.add(Menu.NONE, e.menuId, Menu.NONE, e.titleRes)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }


        menu.add(
            Menu.NONE,
            MENU_ID_EXPORT,
            8,
            StringIds2.export
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(
            Menu.NONE,
            MENU_ID_EXPORT_ALL,
            10,
            StringIds2.export_all
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(
            Menu.NONE,
            MENU_ID_DELETE,
            12,
            CommonStrings.delete
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // A null title leaves the action mode's title unchanged.
        title?.let {
            actionMode.title = it
        }

        return true
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {
        // The adapter must be a BaseRecyclerViewSelectionsAdapter, or the cast throws. Clearing
        // the adapter is posted to a later UI pass, while the view model is cleared at once.
        val adapter = recyclerView.adapter as BaseRecyclerViewSelectionsAdapter<*, *>
        recyclerView.post {
            adapter.clearSelection()
        }
        listActivity.getListViewModel().clearSelection()
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        with(listActivity.getListViewModel()) {
            // Runs again whenever the action mode is invalidated, so visibility follows the
            // current selection counts.
            menu.findItem(MENU_ID_OPEN)?.isVisible = descendantIds.size == 1
            menu.findItem(MENU_ID_RENAME).isVisible = selectedIds.size == 1
        }
        return true
    }

    class MenuEntry(val menuId: Int, val titleRes: Int)

    companion object {
        const val MENU_ID_DELETE = 2
        const val MENU_ID_REFRESH = 1
        const val MENU_ID_PICK_FOLDER = 3
        const val MENU_ID_OPEN = 4
        const val MENU_ID_RENAME = 5
        const val MENU_ID_EXPORT = 10
        const val MENU_ID_EXPORT_ALL = 11
    }
}
