package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The screens a user reaches from the start on a phone of 360 by 740 dp: each control shows, on the screen, and takes a touch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneScreensTest {

    /** Each step runs on the map opened as the launcher opens it; a screen it starts is checked, then closed. */
    private fun onMap(intent: Intent, name: String, touches: (TeneriffaMapsActivity) -> Unit) {
        val map = PhoneScreens.openMap(intent)
        PhoneScreens.explore(name, map) { touches(map) }
        PhoneScreens.closeAll()
    }

    private fun toolbarButtons(map: TeneriffaMapsActivity) = PhoneScreens.shown(map.toolbar).filter { it.isClickable }

    private fun mapButtons(map: TeneriffaMapsActivity): List<View> {
        val onToolbar = PhoneScreens.shown(map.toolbar)
        return PhoneScreens.shown(map.findViewById(R.id.map_root)).filter { it.isClickable && it !== map.mapView && it !in onToolbar }
    }

    @Test
    fun eachScreenWithinThreeTouchesOfTheStartShowsItsControlsWholeAndTakesTheirTouches() {
        val intent = PhoneScreens.startToMap().intent
        // one touch: each toolbar button (the drawer, the tracking and layer items, the overflow)
        val map = PhoneScreens.openMap(intent)
        val buttons = toolbarButtons(map).size
        val drawerRows = listIn(map.findViewById(R.id.navigation_drawer))!!.count
        val overflow = PhoneScreens.overflowTitles(map)
        val onMapButtons = mapButtons(map).size
        PhoneScreens.closeAll()
        for (i in 0 until buttons) onMap(intent, "toolbar$i") { toolbarButtons(it)[i].tap() }
        // and each button on the map: zoom, zoom level, north up, info, the Go Pro banner
        for (i in 0 until onMapButtons) onMap(intent, "button$i") { mapButtons(it)[i].tap() }
        // two touches: each row of the drawer and of the overflow (and its submenus); the tutorial is an overlay till tapped
        for (row in 0 until drawerRows) onMap(intent, "drawer$row") {
            toolbarButtons(it).first().tap()
            PhoneScreens.settle()
            listIn(it.findViewById(R.id.navigation_drawer))!!.getChildAt(row).tap()
        }
        for ((submenu, title) in overflow) if (title != "Tutorial") onMap(intent, title) { PhoneScreens.tapOverflow(it, submenu, title) }
        // three touches: the tabs of the layer dialog
        for (tab in 0 until 3) onMap(intent, "layers$tab") {
            toolbarButtons(it).single { b -> b.contentDescription == "Layers" }.tap()
            val tabs = windows().last().findViewById<ViewGroup>(R.id.pager_tab_strip).getChildAt(0) as ViewGroup
            tabs.getChildAt(tab).tap()
        }
        assertEquals(emptyList<String>(), PhoneScreens.faults)
    }
}

/** Checks of shown screens on the phone: each view's size and place printed, a picture saved, faults noted. */
object PhoneScreens {
    val faults = ArrayList<String>()
    private val opened = ArrayList<org.robolectric.android.controller.ActivityController<*>>()

    /** Closes the screens a step opened, as leaving them does (their maps and pictures are let go). */
    fun closeAll() {
        opened.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the program as a user does on a first start: accepts the licence, picks the first storage root; gives the map, each screen checked. */
    fun startToMap(): TeneriffaMapsActivity {
        faults.clear()
        installPlayStore()
        ActivityRegistry.clearInstance()
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19)
        hostTrackingService()
        val start = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().visible().get()
        check("start", start.window.decorView)
        start.findViewById<View>(R.id.lic_accept).tap()
        waitFor { start.supportFragmentManager.fragments.any { it is androidx.fragment.app.DialogFragment } }
        val root = windows().last()
        check("root-dialog", root)
        listIn(root)!!.getChildAt(0).tap()
        waitFor { shadowOf(start).peekNextStartedActivity() != null }
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, shadowOf(start).nextStartedActivity).setup().visible().get()
        waitFor { map.mapView.tiledMapLayer != null }
        check("map", map.window.decorView)
        acknowledgeHints(map)
        return map
    }

    /** Runs [action] on [act] and checks what it shows: new windows (dialogs, popups), the screen itself, and a screen it starts, which is given. */
    fun explore(name: String, act: Activity, action: () -> Unit): Activity? {
        val n = windows().size
        action()
        settle()
        val added = newWindows(n)
        added.forEachIndexed { i, w -> check("$name-w$i", w) }
        // the screen itself, unless a window opened over it; of an open drawer, the drawer
        val drawer = shown(act.window.decorView).filterIsInstance<androidx.drawerlayout.widget.DrawerLayout>().firstOrNull()
        val open = drawer?.let { d -> (1 until d.childCount).map { d.getChildAt(it) }.firstOrNull { d.isDrawerVisible(it) } }
        if (open != null) check("$name-drawer", act.window.decorView, open)
        else if (added.isEmpty()) check("$name-same", act.window.decorView)
        val next = shadowOf(act).nextStartedActivity ?: return null
        val cls = next.component?.takeIf { it.packageName == act.packageName }?.className ?: return null
        val n2 = windows().size
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, next).also { opened += it }.setup().visible().get().also {
            settle()
            check("$name-screen", it.window.decorView)
            newWindows(n2).forEachIndexed { i, w -> if (w !== it.window.decorView) check("$name-screen-w$i", w) }
        }
    }

    fun openMap(intent: android.content.Intent): TeneriffaMapsActivity {
        val m = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, android.content.Intent(intent)).also { opened += it }.setup().visible().get()
        waitFor { m.mapView.tiledMapLayer != null }
        acknowledgeHints(m)
        return m
    }

    /** The shown views under [v], itself first. */
    fun shown(v: View): List<View> = if (!v.isShown) emptyList() else
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    fun texts(v: View) = shown(v).filterIsInstance<TextView>().joinToString("|") { it.text }

    /** The list of the menu popup shown last. */
    fun popupList(): android.widget.ListView = windows().asReversed().firstNotNullOf { w -> listIn(w)?.takeIf { w.isShown && menuItem(it, it.count - 1) != null } }

    private fun menuItem(l: android.widget.ListView, pos: Int) = l.adapter.getItem(pos) as? android.view.MenuItem

    /** The overflow's items as (submenu title or null, title). */
    fun overflowTitles(m: TeneriffaMapsActivity): List<Pair<String?, String>> {
        val out = ArrayList<Pair<String?, String>>()
        val menu = m.toolbar.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (!item.isVisible || (item as androidx.appcompat.view.menu.MenuItemImpl).isActionButton) continue
            val sub = item.subMenu
            if (sub == null) out += null to item.title.toString()
            else for (j in 0 until sub.size()) if (sub.getItem(j).isVisible) out += item.title.toString() to sub.getItem(j).title.toString()
        }
        return out
    }

    /** Taps the row [title] of the list [l] as a user does, scrolled to it first. */
    fun tapRow(l: android.widget.ListView, title: String) {
        val pos = (0 until l.count).first { menuItem(l, it)?.title.toString() == title }
        l.setSelection(pos)
        settle()
        val row = (0 until l.childCount).map { l.getChildAt(it) }.first { r -> texts(r).split("|").contains(title) }
        row.tap()
    }

    /** Opens the toolbar's overflow by a tap and taps [title], in the submenu [path] if given. */
    fun tapOverflow(m: TeneriffaMapsActivity, path: String?, title: String) {
        shown(m.toolbar).last { it.isClickable }.tap()
        if (path != null) tapRow(popupList(), path)
        tapRow(popupList(), title)
    }

    /** Taps away the tutorial a first start shows over the map, and OK on a hint it shows (on track recording), as a user does. */
    fun acknowledgeHints(act: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        shown(act.window.decorView).firstOrNull { it is TextView && it.text.endsWith("Tap to close.") }?.tap()
        windows().filter { it.isShown }.forEach { w ->
            if (shown(w).any { it is TextView && it.text.toString() == "Track recording" }) shown(w).first { it is Button && it.text.toString() == "OK" }.tap()
        }
    }

    /** Lets a second pass by as the device does: the looper runs and each shown window is drawn frame by frame (drawing moves drawers and scrollers on). */
    fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            windows().filter { it.isShown && it.width > 0 && it.height > 0 }
                .forEach { w -> Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888).also { w.draw(Canvas(it)) }.recycle() }
        }
    }

    fun newWindows(from: Int): List<View> = windows().drop(from).filter { it.isShown }

    private fun scrolls(v: View) = v is ScrollView || v is NestedScrollView || v is HorizontalScrollView || v is AbsListView ||
        v is RecyclerView || v is androidx.viewpager.widget.ViewPager

    private fun inScroller(v: View): Boolean {
        var p = v.parent
        while (p is View) { if (scrolls(p)) return true; p = p.parent }
        return false
    }

    /** A view whose size matters: a text or picture shown, a custom view, a control with something in it. */
    private fun matters(v: View): Boolean = (v is TextView && v.text.isNotEmpty()) || (v is ImageView && v.drawable != null) ||
        (v !is ViewGroup && !v.javaClass.name.startsWith("android")) ||
        (v.isClickable && if (v is ViewGroup) (0 until v.childCount).any { v.getChildAt(it).visibility == View.VISIBLE } else v !is TextView && v !is ImageView)

    /** Prints each shown view with its place, saves a picture, and notes the faults. */
    fun check(name: String, root: View, part: View = root) {
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Rect(0, 0, root.width, root.height)
        // With -Dphone.screens=DIR, each view's place is printed and a picture of the screen saved in DIR.
        val dir = System.getProperty("phone.screens")?.let { File(it).apply { mkdirs() } }
        if (dir != null) println("== $name ${root.width}x${root.height}")
        if (dir != null && root.width > 0 && root.height > 0) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File(dir, name.replace(Regex("[^A-Za-z0-9_-]+"), "_") + ".png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bmp.recycle()
        }
        fun visit(v: View, indent: String) {
            if (v.visibility != View.VISIBLE) return
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            val r = Rect(at[0], at[1], at[0] + v.width, at[1] + v.height)
            val id = if (v.id > 0) try { "#" + v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
            val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"" + it.toString().take(30) + "\"" } ?: ""
            if (dir != null) println("$indent${v.javaClass.simpleName}$id$text $r${if (v.isClickable) " clickable" else ""}")
            val what = "$name: ${v.javaClass.simpleName}$id$text"
            if (matters(v)) {
                if (v.width == 0 || v.height == 0) faults += "$what is ${v.width}x${v.height} px"
                else if (!inScroller(v) && !screen.contains(r)) faults += "$what at $r is off the screen $screen"
                else if (v.isClickable && !inScroller(v) && !reached(root, v, r)) faults += "$what at $r takes no touch"
                else if (v is TextView && v.layout != null && v.layout.height > v.height - v.totalPaddingTop - v.totalPaddingBottom + 1 && v.maxLines == Int.MAX_VALUE && !inScroller(v))
                    faults += "$what shows ${v.height - v.totalPaddingTop - v.totalPaddingBottom} of its ${v.layout.height} px of text"
                if (v is Button && v.text.isBlank() && v.compoundDrawables.all { it == null }) faults += "$what has no word"
            }
            if (v is ImageView && v.isClickable && v.drawable == null && v.background == null) faults += "$what has no image"
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i), "$indent  ")
        }
        visit(part, "")
    }

    /** Whether a touch at the middle of [v] goes to it: a press is given to the window and followed down its touch targets. */
    private fun reached(root: View, v: View, r: Rect): Boolean {
        val time = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0))
        val field = ViewGroup::class.java.getDeclaredField("mFirstTouchTarget").apply { isAccessible = true }
        var target: View? = root
        while (target !== v) {
            val t = (target as? ViewGroup)?.let { field.get(it) } ?: break
            target = t.javaClass.getDeclaredField("child").apply { isAccessible = true }.get(t) as View?
        }
        var p: View? = target
        while (p != null && p !== v) p = p.parent as? View
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, r.exactCenterX(), r.exactCenterY(), 0))
        return p === v
    }
}
