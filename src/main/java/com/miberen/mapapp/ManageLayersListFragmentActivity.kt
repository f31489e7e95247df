package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.routes.CacheDownloader

/**
 * Lists all map layers. Tapping one opens its [LayerCacheFragment] (argument "layerId") over the
 * list; that fragment reports changes through [onLayerChanged] and a deleted layer through
 * [reloadLayers].
 */
class ManageLayersListFragmentActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private var layers: List<CacheDownloader.LayerInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_list)
        findViewById<TextView>(R.id.screens_header).setText(R.string.screens_layers)
        listView = findViewById(R.id.screens_list)
        listView.emptyView = findViewById(android.R.id.empty)
        listView.setOnItemClickListener { _, _, position, _ -> showLayer(layers[position].id) }
        // The list is hidden while a layer's page is shown over it.
        val listRoot = listView.parent as View
        supportFragmentManager.addOnBackStackChangedListener {
            listRoot.visibility = if (supportFragmentManager.backStackEntryCount > 0) View.GONE else View.VISIBLE
        }
        loadLayers()
    }

    private fun loadLayers() {
        layers = CacheDownloader.getOrCreate(this).queryLayers(null, null)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, layers)
    }

    private fun showLayer(layerId: Long) {
        val fragment = LayerCacheFragment().apply { arguments = Bundle().apply { putLong("layerId", layerId) } }
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, "layer")
            .addToBackStack("layer")
            .commit()
    }

    /** A layer's name or state changed: the list shows it anew. */
    fun onLayerChanged(layerId: Long) {
        loadLayers()
    }

    /** A layer was deleted: its page closes and the list is read again. */
    fun reloadLayers() {
        supportFragmentManager.popBackStack("layer", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        loadLayers()
    }
}
