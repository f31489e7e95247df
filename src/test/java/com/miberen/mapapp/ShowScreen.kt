package com.miberen.mapapp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * Starts the program: launches the launcher activity under Robolectric and prints what is on screen.
 * Not part of the test run; `mvn -B -q test -Dtest=ShowScreen` (README) runs it.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {

    @Test
    fun show() {
        val launcher = try {
            Class.forName("com.miberen.mapapp.MapAppStartActivity2")
        } catch (e: ClassNotFoundException) {
            fail("The launcher MapAppStartActivity2 is not in the build yet (see left-out.txt); nothing to show.")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(launcher as Class<Activity>).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== " + activity.javaClass.name)
        dump(activity.window.decorView, "")
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = if (view is TextView && !view.text.isNullOrEmpty()) " \"" + view.text + "\"" else ""
        println(indent + view.javaClass.simpleName + id + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
