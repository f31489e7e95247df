package com.miberen.mapapp.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.R
import java.io.File

/**
 * Browses the folders below "start.dir". Tapping a folder opens it, ".." goes up (not above the
 * start folder), tapping a file returns it (data: its file Uri, extra "file": its path) with
 * RESULT_OK.
 */
class FileBrowseActivity : AppCompatActivity() {

    private lateinit var startDir: File
    private lateinit var currentDir: File
    private lateinit var header: TextView
    private lateinit var listView: ListView
    private var entries: List<File?> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_list)
        header = findViewById(R.id.screens_header)
        listView = findViewById(R.id.screens_list)
        listView.emptyView = findViewById(android.R.id.empty)

        startDir = File(intent.getStringExtra("start.dir") ?: filesDir.absolutePath)
        val shown = savedInstanceState?.getString("dir")?.let { File(it) } ?: startDir
        listView.setOnItemClickListener { _, _, position, _ -> onEntryClicked(entries[position]) }
        showDir(shown)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("dir", currentDir.absolutePath)
    }

    private fun showDir(dir: File) {
        currentDir = dir
        header.text = dir.absolutePath
        // Folders first, then files, each by name; null stands for "..".
        val children = (dir.listFiles() ?: emptyArray())
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        entries = (if (dir != startDir) listOf<File?>(null) else emptyList()) + children
        val labels = entries.map { f -> if (f == null) ".." else if (f.isDirectory) f.name + "/" else f.name }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
    }

    private fun onEntryClicked(f: File?) {
        when {
            f == null -> currentDir.parentFile?.let { showDir(it) }
            f.isDirectory -> showDir(f)
            else -> {
                setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)).putExtra("file", f.absolutePath))
                finish()
            }
        }
    }
}
