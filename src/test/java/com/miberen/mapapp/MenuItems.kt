package com.miberen.mapapp

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuAdapter
import androidx.appcompat.view.menu.MenuBuilder
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The item of this built menu or of its submenus labelled [title] (a submenu's own item is not pressed). */
fun Menu.itemTitled(title: String): MenuItem {
    for (i in 0 until size()) {
        val item = getItem(i)
        if (item.subMenu == null && item.title.toString() == title) return item
        val found = item.subMenu?.let { sub -> (0 until sub.size()).any { sub.getItem(it).title.toString() == title } } ?: false
        if (found) return item.subMenu!!.itemTitled(title)
    }
    throw AssertionError("no item \"$title\" in the menu")
}

/** Presses the item labelled [title] as a tap on it does: the menu hands it to the screen's handler. */
fun Menu.press(title: String) = assertTrue(title, performIdentifierAction(itemTitled(title).itemId, 0))

/** Taps the shown button under this view that reads [label], as a user finds it by its words. */
fun View.pressButton(label: String) = assertTrue(label, ArrayList<View>().also { findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
    .single { it is Button && it.text.toString() == label }.performClick())

/** Taps this view as a finger does: a press and a release at its middle, given to its window, which hands them to whatever shows there. */
fun View.tap() {
    val at = IntArray(2).also { getLocationInWindow(it) }
    val time = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + width / 2f, at[1] + height / 2f, 0))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** The options menu [act] builds and prepares as its window does; a press goes to the screen and its fragments. */
fun optionsMenu(act: Activity): Menu = MenuBuilder(act).apply {
    setCallback(object : MenuBuilder.Callback {
        override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem) = act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        override fun onMenuModeChange(menu: MenuBuilder) {}
    })
    act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, this)
    act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, this)
}

/** The action mode [owner] has open, kept in the private field actionMode that [holder] declares (a list screen or fragment, the route editor). */
fun actionModeOf(holder: Class<*>, owner: Any): ActionMode =
    holder.getDeclaredField("actionMode").run { isAccessible = true; get(owner) as ActionMode }

/** The menu of the popup (an appcompat PopupMenu) shown last: its list in the newest window. */
fun shownPopupMenu(): Menu = (listIn(windows().last())!!.adapter as MenuAdapter).adapterMenu

/** The root views of the shown windows (screens, dialogs, popups), oldest first. */
fun windows(): List<View> {
    val wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return (wm.javaClass.getDeclaredField("mViews").run { isAccessible = true; get(wm) as List<View> }).toList()
}

/** The first list under [v], itself included. */
fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
