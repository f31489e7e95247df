package app.export

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes items of an item store (tracks, routes) as JSON: {"version": v, "<items table>":
 * [{columns…, "<child table>": [rows…]}]}. The items table is the one other tables point at with
 * a "<item>_id" column (routes ← routepoints.route_id, tracks ← trackpoints.track_id); the rows
 * of those tables go with their item.
 */
class JsonExporter {

    fun export(ctx: Context, database: SQLiteDatabase, version: Int, ids: LongArray): JSONObject {
        val tables = ArrayList<String>()
        database.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name NOT LIKE ?", arrayOf("table", "sqlite_%")).use { c ->
            while (c.moveToNext()) tables.add(c.getString(0))
        }
        val columns = tables.associateWith { t ->
            database.rawQuery("SELECT * FROM \"$t\" LIMIT 0", null).use { it.columnNames.toList() }
        }
        // child table -> (items table, key column)
        val children = HashMap<String, Pair<String, String>>()
        for (t in tables) {
            for (col in columns[t].orEmpty()) {
                if (!col.endsWith("_id") || col == "global_id") continue
                val parent = col.removeSuffix("_id") + "s"
                if (parent != t && parent in tables) children[t] = parent to col
            }
        }
        val json = JSONObject().put("version", version)
        for (main in children.values.map { it.first }.distinct()) {
            val arr = JSONArray()
            for (id in ids) {
                database.query(main, null, "_id=?", arrayOf(id.toString()), null, null, null).use { c ->
                    if (c.moveToFirst()) {
                        val item = row(c)
                        for ((child, link) in children) {
                            if (link.first != main) continue
                            val rows = JSONArray()
                            database.query(child, null, "${link.second}=?", arrayOf(id.toString()), null, null, null).use { cc ->
                                while (cc.moveToNext()) rows.put(row(cc))
                            }
                            item.put(child, rows)
                        }
                        arr.put(item)
                    }
                }
            }
            json.put(main, arr)
            // one item is also a sync item (SyncClient): its type (the table's singular, "track",
            // "route") and its local id
            if (ids.size == 1) json.put("type", main.removeSuffix("s")).put("inst_local_id", ids[0])
        }
        return json
    }

    private fun row(c: Cursor): JSONObject {
        val o = JSONObject()
        for (i in 0 until c.columnCount) {
            when (c.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> o.put(c.getColumnName(i), c.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> o.put(c.getColumnName(i), c.getDouble(i))
                Cursor.FIELD_TYPE_STRING -> o.put(c.getColumnName(i), c.getString(i))
                else -> {}
            }
        }
        return o
    }
}
