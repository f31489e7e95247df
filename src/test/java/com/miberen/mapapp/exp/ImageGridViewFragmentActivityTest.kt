/*
 * Fills the app's external Pictures folder with two PNG files, each with its own modification
 * time, and a text file. It then opens ImageGridViewFragmentActivity and reads its GridView
 * adapter directly. The test checks that only the images are listed, newest first, and that a
 * cell's view holds a drawable.
 */
package com.miberen.mapapp.exp

import android.graphics.Bitmap
import android.os.Environment
import android.widget.GridView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageGridViewFragmentActivityTest {

    @Test
    fun gridShowsThePhotosOfThePicturesFolderNewestFirst() {
        val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Writes a 400 x 300 PNG and sets its modification time, so the order is decided by time
        // and not by name or write order.
        fun photo(name: String, time: Long) = File(dir, name).apply {
            outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            setLastModified(time)
        }
        photo("old.png", 1_000_000L)
        photo("new.png", 2_000_000L)
        // Not an image, so it must be absent from the adapter's two items.
        File(dir, "notes.txt").writeText("not a photo")

        val act = Robolectric.buildActivity(ImageGridViewFragmentActivity::class.java).setup().get()
        // The grid is expected as the first child of the activity's content view.
        val grid = act.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        assertEquals(listOf("new.png", "old.png"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as File).name })
        // getView with a null convertView makes the adapter build the cell itself.
        val cell = grid.adapter.getView(0, null, grid) as ImageView
        assertNotNull(cell.drawable)
    }
}
