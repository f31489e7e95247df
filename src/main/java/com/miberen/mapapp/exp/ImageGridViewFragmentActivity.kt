/*
 * Lists the photo files once in onCreate and hands them to an adapter that builds square 96 dp
 * cells, decoding each photo again whenever its cell is bound. The grid fits as many columns as
 * the width allows and stretches them to fill the row.
 */
package com.miberen.mapapp.exp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * A grid of the app's photos: the .jpg/.jpeg/.png files of its pictures folder, newest first,
 * each shown as a small thumbnail.
 */
class ImageGridViewFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // A missing folder gives an empty grid; only the extension is checked, without regard to
        // case.
        val photos = (dir?.listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png") }
            .sortedByDescending { it.lastModified() }
        val cellSize = (resources.displayMetrics.density * THUMB_DP).toInt()
        val grid = GridView(this).apply {
            numColumns = GridView.AUTO_FIT
            columnWidth = cellSize
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            adapter = PhotoAdapter(photos, cellSize)
        }
        setContentView(grid)
    }

    private class PhotoAdapter(private val photos: List<File>, private val cellSize: Int) : BaseAdapter() {
        override fun getCount(): Int = photos.size
        override fun getItem(position: Int): File = photos[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled cells are reused; a new cell gets a fixed square size and centre crop, so
            // photos of any shape fill it.
            val iv = convertView as? ImageView ?: ImageView(parent.context).apply {
                layoutParams = AbsListView.LayoutParams(cellSize, cellSize)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            iv.setImageBitmap(decodeThumbnail(photos[position], cellSize))
            return iv
        }

        /** Decodes the photo scaled down by a power of two to about [size] pixels. */
        private fun decodeThumbnail(f: File, size: Int): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            var sample = 1
            // The sample size doubles while both sides stay at least size after halving; e.g. a
            // 4000x3000 photo at size 288 stops at sample 8 (500x375), since 16 would give
            // 250x187.
            while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
            return BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }

    private companion object {
        const val THUMB_DP = 96f
    }
}
