/*
 * Starts the help and file-browser activities under Robolectric and checks what they show: the
 * page the help WebView loads from the assets, and the file browser's listing, its folder
 * navigation and the file it returns as its result.
 */
package com.miberen.mapapp

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.ListView
import com.miberen.mapapp.util.FileBrowseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun helpShowsTheHelpPageOfTheAssets() {
        val act = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = act.findViewById<WebView>(R.id.webview)
        // No page for the test's language, so the plain one.
        assertEquals("file:///android_asset/help.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun fileBrowserOpensFoldersGoesUpAndReturnsThePickedFile() {
        // A folder under the app's files dir holding b.gpx and a subfolder a with t.kml; the
        // browser starts here through the start.dir extra.
        val root = File(RuntimeEnvironment.getApplication().filesDir, "browse").apply { mkdirs() }
        File(root, "b.gpx").writeText("x")
        val sub = File(root, "a").apply { mkdirs() }
        File(sub, "t.kml").writeText("y")
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), FileBrowseActivity::class.java)
            .putExtra("start.dir", root.absolutePath)
        val act = Robolectric.buildActivity(FileBrowseActivity::class.java, intent).setup().get()
        val list = act.findViewById<ListView>(R.id.screens_list)
        fun labels() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

        // No ".." at the start folder; folders before files.
        assertEquals(listOf("a/", "b.gpx"), labels())
        // Position 0 is the folder a/; clicking it lists that folder, whose first entry is ..
        // because it lies below the start folder.
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("..", "t.kml"), labels())
        // Clicking .. returns to the start folder.
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("a/", "b.gpx"), labels())

        // Picking b.gpx sets RESULT_OK with its file URI and finishes the activity.
        list.performItemClick(null, 1, 1)
        val result = shadowOf(act)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(Uri.fromFile(File(root, "b.gpx")), result.resultIntent.data)
        assertEquals(true, act.isFinishing)
    }
}
