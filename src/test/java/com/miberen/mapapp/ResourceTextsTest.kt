package com.miberen.mapapp

import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import sensors.TrackInfo
import app.routes.TrackDatabase
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/** The app's texts say something, not their resource's name; the named screens' buttons are not blank; the app names its version and itself. */
@RunWith(RobolectricTestRunner::class)
class ResourceTextsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val res = app.resources

    @Test
    fun noTextIsItsResourceName() {
        val bad = ArrayList<String>()
        for ((type, name) in appResourceNames()) {
            val id = res.getIdentifier(name, type, app.packageName)
            val texts = when (type) {
                "string" -> listOf(res.getString(id))
                "plurals" -> listOf(res.getQuantityText(id, 1).toString(), res.getQuantityText(id, 2).toString())
                else -> res.getStringArray(id).toList()
            }
            texts.filter { readsAsName(name, it) }.forEach { bad += "$type/$name = \"$it\"" }
        }
        assertEquals("", bad.joinToString("\n"))
    }

    @Test
    fun theNamedScreensButtonsAreNotBlank() {
        val blank = ArrayList<String>()
        val layouts = listOf(
            R.layout.layout_j, R.layout.activity_unsaved_track_data, R.layout.wp_add_from_map_dialog, R.layout.dlg_folder_select,
            R.layout.frag_route_details, R.layout.fragment_track_info, R.layout.layout_waypoint, R.layout.dialog_waypoint_picker,
            R.layout.frag_route_list, R.layout.d_with_icon_layouts, R.layout.j, R.layout.list_activity, R.layout.fragment_route,
            R.layout.number_edit_view, R.layout.route_detail, R.layout.add_tiled_online_layer, R.layout.dlg_edit_waypoint,
            R.layout.layers_list_child, R.layout.overlay_child_item, R.layout.k2, R.layout.waypoint_list_item,
            R.layout.list_item_route, R.layout.item_purchase, R.layout.copy_dialog
        )
        for (layout in layouts) {
            // an activity a layout, as a layout's fragment takes its id in the activity
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            val root = activity.layoutInflater.inflate(layout, activity.findViewById(android.R.id.content), false)
            buttonsOf(root).filter { v ->
                when (v) {
                    is Button -> v.text.isNullOrBlank()
                    is ImageView -> v.drawable == null
                    else -> v.background == null
                }
            }.forEach { blank += "${res.getResourceEntryName(layout)}: ${res.getResourceEntryName(it.id)}" }
        }
        assertEquals("", blank.joinToString("\n"))
    }

    @Test
    fun aboutShowsTheVersionAndTheGpxExportNamesTheApp() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        AboutDialog().show(activity.supportFragmentManager, "about")
        shadowOf(Looper.getMainLooper()).idle()
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertEquals("Version 1.0", message.text.toString())

        val db = TrackDatabase.getOrCreate(app)
        try {
            db.recordPoint(Location("gps").also { it.latitude = 28.0; it.longitude = -16.0; it.time = 1000 }, 1f, 0f, null)
            val id = db.saveRecordedTrack(TrackInfo("Teno", "hiking", ""))
            val gpx = db.exportTracks(app, ExportUtils.ExportFormat.GPX, app.cacheDir, "teno", longArrayOf(id))!!
            assertTrue(gpx.readText().contains("creator=\"${app.getString(R.string.app_name)}\""))
        } finally {
            TrackDatabase.clearInstance()
        }
    }

    /**
     * The shown buttons (a text field's own icon buttons stay hidden until used) but those the code gives their words
     * and images, and the image controls, marks and plain views that the layout alone gives theirs.
     */
    private fun buttonsOf(v: View): List<View> = when {
        v.visibility == View.GONE -> emptyList()
        v.id != View.NO_ID && res.getResourceEntryName(v.id) in setByCode -> emptyList()
        v is Button || v is android.widget.ImageButton || v.id != View.NO_ID && res.getResourceEntryName(v.id) in laidOut -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { buttonsOf(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The strings, plurals and arrays the app declares itself (the AARs' resources share R but not these files). */
    private fun appResourceNames(): List<Pair<String, String>> =
        File("src/main/res/values").listFiles()!!.filter { it.name.endsWith(".xml") }.flatMap { f ->
            val items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).documentElement.childNodes
            (0 until items.length).map { items.item(it) }.filter { it.nodeType == org.w3c.dom.Node.ELEMENT_NODE }
                .mapNotNull { n ->
                    val type = mapOf("string" to "string", "plurals" to "plurals", "string-array" to "array")[n.nodeName]
                    type?.let { it to n.attributes.getNamedItem("name").nodeValue }
                }
        }

    companion object {
        private val setByCode = setOf("btGoto", "btPinned", "bt_waypoint_list", "bt_photo", "bt_icon")
        private val laidOut = setOf(
            "imv_folder_up", "iv_back", "bt_close", "bt_back", "m1", "iconCloud", "icon_cloud", "checkIcon", "statusIcon",
            "iv_layer_type", "list_item_track_icon", "list_item_photo_icon", "checkView"
        )

        private val abbreviations = mapOf(
            "msg" to "message", "desc" to "description", "btn" to "button", "lbl" to "label", "err" to "error",
            "perm" to "permission", "tle" to "tile", "frmt" to "format", "opt" to "option", "val" to "value",
            "req" to "required", "fav" to "favourites", "2" to "to"
        )

        /** Words that tell what a resource is for (a message, a title, a default …) rather than what it says. */
        private val roleWords = setOf(
            "message", "title", "label", "button", "prompt", "header", "subject", "suffix", "item", "text", "question",
            "option", "hint", "info", "job", "dialog", "positive", "content", "rationale", "description", "confirm",
            "default", "type", "group", "warning", "action", "total", "index"
        )
        private val singleRoleWords = setOf(
            "title", "label", "text", "message", "item", "header", "subject", "hint", "info", "dialog", "prompt", "button"
        )

        private fun words(name: String): List<String> =
            name.replace('_', ' ').replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").split(' ').filter { it.isNotEmpty() }
                .map { abbreviations[it.lowercase()] ?: it.lowercase() }

        /**
         * A text is its name when it equals it, or when it is the name's words (placeholders aside) and the name is a
         * short code (a, b0, C1) or names the resource's role ("Startup message", "Error range"). A name that starts
         * with "no" is written as the message it shows ("No description").
         */
        fun readsAsName(name: String, text: String): Boolean {
            if (text.trim() == name) return true
            val nameWords = words(name)
            val textWords = Regex("[A-Za-z0-9]+").findAll(text.replace(Regex("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z]"), ""))
                .map { it.value.lowercase() }.toList()
            if (textWords != nameWords) return false
            if (Regex("[A-Za-z][0-9]?").matches(name)) return true
            return if (nameWords.size > 1) nameWords[0] != "no" && (nameWords.any { it in roleWords } || nameWords[0] in setOf("error", "status"))
            else nameWords[0] in singleRoleWords
        }
    }
}
