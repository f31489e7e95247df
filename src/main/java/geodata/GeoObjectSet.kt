/*
 * Parses a GeoJSON file into GeoObjects grouped by kind. refresh clears everything, reads the file
 * when present and walks collections and features recursively through read. Each geometry is
 * passed to addGeometry, which builds the object and files it in the list for its kind. After
 * reading, refresh derives the legend from the styles of the objects read. The constructor calls
 * refresh once.
 */
package geodata

import app.geo.Logger
import org.json.JSONArray
import org.json.JSONObject
import sensors.GeoPoint
import java.io.File

/**
 * The objects of a GeoJSON file sorted into layers: placemarks (named points), points, routes
 * (lines), tracks (lines of several parts), polygons; with the legend of the file's "legend"
 * properties (entry to colour). Without a file the set is empty; [refresh] reads the file again.
 */
class GeoObjectSet(private val source: File? = null) {

    val placemarks = ArrayList<GeoObject>()
    val points = ArrayList<GeoObject>()
    val routes = ArrayList<GeoObject>()
    val tracks = ArrayList<GeoObject>()
    val polygons = ArrayList<GeoObject>()

    /**
     * Null until a file is read; after that it holds one colour per distinct legend name, in
     * first-seen order.
     */
    var legend: Map<String, Int>? = null
        private set

    val isEmpty: Boolean
        get() = placemarks.isEmpty() && points.isEmpty() && routes.isEmpty() && tracks.isEmpty() && polygons.isEmpty()

    /**
     * The id given to features without a numeric id; kept above every id seen so far.
     */
    private var nextId = 1L

    init {
        refresh()
    }

    fun refresh() {
        placemarks.clear(); points.clear(); routes.clear(); tracks.clear(); polygons.clear()
        legend = null
        nextId = 1L
        // A missing source or a path that is not a file leaves every list empty and legend null.
        val file = source ?: return
        if (!file.isFile) return
        try {
            read(JSONObject(file.readText()))
        } catch (e: Exception) {
            // A parse error stops reading; objects added before it stay and still feed the legend.
            Logger.report(e)
        }
        val leg = LinkedHashMap<String, Int>()
        // Polygons are scanned first, so for an entry shared by an area and a line, the area's
        // colour wins.
        for (layer in listOf(polygons, routes, tracks, points, placemarks)) for (o in layer) {
            val entry = o.style.legend ?: continue
            // Areas give their fill colour, including its alpha; other kinds give their stroke
            // colour.
            if (entry !in leg) leg[entry] = if (o.kind == GeoObject.Kind.POLYGON) o.style.fillColor else o.style.strokeColor
        }
        legend = leg
    }

    private fun read(node: JSONObject) {
        when (node.optString("type")) {
            "FeatureCollection" -> node.optJSONArray("features")?.let { f -> for (i in 0 until f.length()) f.optJSONObject(i)?.let { read(it) } }
            "Feature" -> {
                val props = HashMap<String, String>()
                // Null properties are dropped and the rest are kept as text, so numbers and nested
                // objects become their JSON strings.
                node.optJSONObject("properties")?.let { p -> p.keys().forEach { k -> if (!p.isNull(k)) props[k] = p.get(k).toString() } }
                // Only a numeric id is taken; any other id, or none, gets nextId.
                val id = (node.opt("id") as? Number)?.toLong() ?: nextId
                // For example, id 10 with nextId 4 gives 11, and id 3 with nextId 11 gives 12. Ids
                // in the file are not checked for repeats.
                nextId = maxOf(nextId, id) + 1
                node.optJSONObject("geometry")?.let { addGeometry(it, id, props) }
            }
            else -> addGeometry(node, nextId++, emptyMap())
        }
    }

    private fun addGeometry(g: JSONObject, id: Long, props: Map<String, String>) {
        val coords = g.optJSONArray("coordinates")
        fun add(kind: GeoObject.Kind, parts: List<List<GeoPoint>>) {
            // Empty geometries and any empty part are dropped, so GeoObject always gets a nonempty
            // first part.
            if (parts.isEmpty() || parts.any { it.isEmpty() }) return
            val obj = GeoObject(id, kind, parts, props, GeoObjectStyle.fromProperties(kind, props))
            when (kind) {
                GeoObject.Kind.PLACEMARK -> placemarks
                GeoObject.Kind.POINT -> points
                GeoObject.Kind.ROUTE -> routes
                GeoObject.Kind.TRACK -> tracks
                GeoObject.Kind.POLYGON -> polygons
            }.add(obj)
        }
        // Points with a name or value become placemarks, which draw a label.
        val pointKind = if (props.containsKey("name") || props.containsKey("value")) GeoObject.Kind.PLACEMARK else GeoObject.Kind.POINT
        // Unknown types add nothing. MultiPoint, MultiPolygon and GeometryCollection add one
        // object per member, all sharing the feature's id and properties.
        when (g.optString("type")) {
            "Point" -> coords?.let { add(pointKind, listOf(listOf(point(it)))) }
            "MultiPoint" -> coords?.let { c -> for (i in 0 until c.length()) add(pointKind, listOf(listOf(point(c.getJSONArray(i))))) }
            "LineString" -> coords?.let { add(GeoObject.Kind.ROUTE, listOf(line(it))) }
            "MultiLineString" -> coords?.let { add(GeoObject.Kind.TRACK, lines(it)) }
            "Polygon" -> coords?.let { add(GeoObject.Kind.POLYGON, lines(it)) }
            "MultiPolygon" -> coords?.let { c -> for (i in 0 until c.length()) add(GeoObject.Kind.POLYGON, lines(c.getJSONArray(i))) }
            "GeometryCollection" -> g.optJSONArray("geometries")?.let { gs -> for (i in 0 until gs.length()) gs.optJSONObject(i)?.let { addGeometry(it, id, props) } }
        }
    }

    /** GeoJSON positions are [lon, lat(, alt)]. */
    private fun point(a: JSONArray): GeoPoint =
        GeoPoint(a.getDouble(1), a.getDouble(0), if (a.length() > 2) a.getDouble(2).toFloat() else Float.NaN)

    /**
     * getJSONArray and getDouble throw on malformed positions, which ends the read in refresh.
     */
    private fun line(a: JSONArray): List<GeoPoint> = (0 until a.length()).map { point(a.getJSONArray(it)) }

    private fun lines(a: JSONArray): List<List<GeoPoint>> = (0 until a.length()).map { line(a.getJSONArray(it)) }
}
