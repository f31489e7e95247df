/*
 * onCreate shows one text view inside a scroll view and reads the target directory from the extra,
 * then runs measure on the IO dispatcher inside lifecycleScope. Back on the main thread it shows
 * either the speeds or the formatted error. measure times a synced write of BLOCKS blocks and a
 * full read-back, always deletes the file, and mbPerSecond turns each time into a speed.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.lifecycle.lifecycleScope
import app.geo.ErrorFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Measures how fast the storage root given as file URI in the "pUri" extra writes and reads: a
 * test file is written, synced, read back and deleted, and both speeds are shown.
 */
class SDCardSpeedTestFragmentActivity : BaseActivity() {

    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp of padding in pixels; at density 3 that is 48.
        val pad = (16 * resources.displayMetrics.density).toInt()
        text = TextView(this).apply { setPadding(pad, pad, pad, pad) }
        setContentView(ScrollView(this).apply { addView(text) })

        // Only the URI's path is used; a missing extra or a URI without a path leaves dir null and
        // shows the no-directory text.
        val dir = intent.extras?.let { BundleCompat.getParcelable(it, "pUri", Uri::class.java) }?.path?.let { File(it) }
        if (dir == null) {
            text.text = getString(R.string.speed_test_no_dir)
            return
        }
        text.text = getString(R.string.speed_test_running, dir.absolutePath)
        // The launch is tied to the activity's lifecycle; the text is set after withContext
        // returns, on the main thread.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val (write, read) = measure(dir)
                    getString(R.string.speed_test_result, dir.absolutePath, write, read)
                } catch (e: IOException) {
                    ErrorFormatter.format(e, getString(R.string.speed_test_failed))
                }
            }
            text.text = result
        }
    }

    /** Write and read speed in MB/s of a test file in [dir]. */
    @Throws(IOException::class)
    private fun measure(dir: File): Pair<Double, Double> {
        val file = File(dir, ".speedtest.tmp")
        // Byte values run 0 to 255 and then wrap, repeating through the 64 KiB block.
        val block = ByteArray(BLOCK_SIZE) { it.toByte() }
        try {
            val writeStart = System.nanoTime()
            FileOutputStream(file).use { out ->
                repeat(BLOCKS) { out.write(block) }
                // Syncing before close makes the write time include flushing the data to storage.
                out.fd.sync()
            }
            val writeNs = System.nanoTime() - writeStart

            val readStart = System.nanoTime()
            FileInputStream(file).use { input ->
                while (input.read(block) != -1) { /* read through */ }
            }
            val readNs = System.nanoTime() - readStart
            return mbPerSecond(writeNs) to mbPerSecond(readNs)
        } finally {
            // In finally, so the test file is removed even when writing or reading throws.
            file.delete()
        }
    }

    /**
     * 128 blocks of 64 KiB is 8 MiB, so 2,000,000,000 ns gives 4.0; the floor of 1 ns keeps a zero
     * time from dividing by zero.
     */
    private fun mbPerSecond(ns: Long): Double =
        BLOCK_SIZE.toDouble() * BLOCKS / (1024 * 1024) / (ns.coerceAtLeast(1) / 1e9)

    companion object {
        private const val BLOCK_SIZE = 64 * 1024
        /** 8 MB in all. */
        private const val BLOCKS = 128
    }
}
