package com.miberen.mapapp

import app.geo.JsonHelper
import app.geo.Logger
import app.geo.getStringOrDefault
import app.geo.getStringOrNull
import app.wms.CapabilitiesProvider
import app.wms.SensorView
import app.wms.WmsTileSource
import app.wms.WmsUrlSource
import app.wms.WmsVersion
import app.wms.ZldTileSource
import app.wmts.MatrixSetReader
import app.wmts.WmtsLayerConfig
import app.wmts.WmtsTileSource
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import java.io.File
import java.io.IOException

/**
 * Factory to generate tilesource instances
 */
object TileSourceFactory {

    /**
     * Maps a scheme name to its URL builder; any name not listed throws IllegalArgumentException.
     */
    fun createUrlSource(type: String, baseURL: String, suffix: String? = null): TileSourceInfo {
        return when (type) {
            "google" -> BaseTileUrlSource.GoogleTileUrlSource(baseURL, suffix)
            "osm" -> BaseTileUrlSource.OsmTileUrlSource(baseURL, suffix)
            "tms" -> BaseTileUrlSource.TmsTileUrlSource(baseURL, suffix)
            "zyx" -> BaseTileUrlSource.ZyxTileUrlSource(baseURL, suffix)
            "bing" -> BaseTileUrlSource.BingTileUrlSource(baseURL, suffix, false)
            else -> throw IllegalArgumentException("unknown url scheme: $type")
        }
    }

    /**
     * Build a [TileSourceInfo] implementation.
     */
    @Throws(JSONException::class)
    private fun buildTsSource(key: String?, obj: JSONObject): TileSourceInfo {
        val params = if (obj.has("params")) obj.getJSONObject("params") else null
        // Without params or a "subtype" entry, the source is built with the "osm" URL scheme.
        val subtype = if (params != null && params.has("subtype")) params.getString("subtype") else "osm"
        val tsUrl = obj.getString("tsUrl")
        // An encrypted suffix needs the key, so the layer id from the response is passed down.
        val suffix = obj.readSuffix(key)
        return createUrlSource(subtype, tsUrl, suffix)
    }

    /**
     * Build a [WmsUrlSource] implementation.
     */
    @Throws(JSONException::class)
    private fun buildWmsSource(key: String?, obj: JSONObject): WmsUrlSource {
        val tsUrl = obj.getString("tsUrl")
        val suffix = obj.readSuffix(key)

        // Unlike plain tile sources, a WMS source cannot be configured without the params object.
        if (!obj.has("params")) {
            throw IllegalStateException("Params needed to configure new wms tile url builder")
        }
        val params = obj.getJSONObject("params")
        val subtype = params.getStringOrNull("subtype")
        // Defaults to "1.1.1" when no version is given.
        val version = params.readVersion
        val crsEPSG = params.getString("crsEPSG")
        // Only the listed CRS codes are accepted; any other value throws before a source is built.
        val srid = crsToSrid(crsEPSG)
        val layers = params.getStringOrNull("layers")
        val imgFormat = params.getString("imgFormat")
        val transparent = JsonHelper.optBoolean(params, "transparent", false)
        val style = params.getStringOrDefault("style", "")

        // The manual layer switch always builds a WMS 1.1.1 source, whatever version the params
        // give, and needs a layer list with zoom ranges.
        return if ("zldLayerSwitchManual" == subtype) {
            layers ?: throw IllegalArgumentException("layers parameter must be given!")
            val wmsTs = WmsTileSource(WmsVersion.V1_1_1, tsUrl, srid, layers, imgFormat, style)
            wmsTs.setSuffix(suffix)
            val range4Layers = parseTileMatrixRanges(layers)
            ZldTileSource.fromWmsLayer(wmsTs, range4Layers)
        } else if ("zldLayerSwitchFromScaleDenom" == subtype && "1.3.0" == version) {
            val zldSensor = SensorView()
            val capProvider = CapabilitiesProvider.create(tsUrl, "1.3.0")
            val layerSource = zldSensor.createLayerSource(capProvider)
            val zldTS = ZldTileSource.fromLayerSource(layerSource, srid, imgFormat)
            zldTS.setSuffix(suffix)
            zldTS
        } else {
            // plain WMS source without per zoom level layer switching
            val wmsTileSource = WmsTileSource.create(version, tsUrl, srid, layers, imgFormat, style)
            wmsTileSource.setTransparent(transparent)
            wmsTileSource.setSuffix(suffix)
            WmsUrlSource(wmsTileSource)
        }

    }

    /**
     * Build a [WmtsTileSource] instance.
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    private fun buildWmtsSource(key: String?, obj: JSONObject, cacheDir: File): WmtsTileSource {
        val tsUrl = obj.getString("tsUrl")
        val suffix = obj.readSuffix(key)
        // WMTS sources require params; getJSONObject throws JSONException when they are absent.
        val params = obj.getJSONObject("params")
        val subtype = params.getStringOrNull("subtype")

        // "calcZoomLevels" computes EPSG:3857 zoom levels; any other or no subtype takes the zoom
        // level from the matrix id.
        val zoomMode = if (subtype?.equals("calcZoomLevels") == true)
            MatrixSetReader.Options.ZoomMode.CalcEPSG3857ZoomLevels
        else
            MatrixSetReader.Options.ZoomMode.FromMatrixID
        val matrixSetReader = MatrixSetReader(MatrixSetReader.Options(zoomMode))
        // The capabilities are loaded from tsUrl and may be cached in cacheDir.
        val matrixSet = matrixSetReader.load(tsUrl, cacheDir)

        val tileMatrixSetId = params.getStringOrNull("tileMatrixSetId")
        val style = params.getStringOrNull("style")

        // A missing matrix set or tileMatrixSetId fails here with a NullPointerException.
        val config = WmtsLayerConfig(matrixSet!!, tileMatrixSetId!!, "", style)
        if (params.has("imgFormat")) {
            val imgFormat = params.getString("imgFormat")
            config.setImageFormat(imgFormat)
        }
        if (params.has("layers")) {
            config.setLayers(params.getString("layers"))
        }
        val wmtsTileSource = WmtsTileSource(config)
        wmtsTileSource.setSuffix(suffix)
        return wmtsTileSource
    }

    /**
     * Returns the first entry of the "ld" array of the given json object, if any.
     */
    @Throws(JSONException::class)
    private fun readLayerId(obj: JSONObject): String? {
        // Yields null when "ld" is missing or empty.
        if (obj.has("ld")) {
            val ld = obj.getJSONArray("ld")
            if (ld.length() > 0) {
                return ld.getString(0)
            }
        }
        return null
    }

    /**
     * Read the type of the source from the given json object.
     */
    @Throws(JSONException::class)
    private fun readType(obj: JSONObject): String {
        // A result without params is treated as a plain tile URL source; with params, "type" must
        // be present.
        return if (!obj.has("params")) {
            "ts"
        } else obj.getJSONObject("params").getString("type")
    }

    /**
     * A plain "suffix" wins; "suffixe" is only decrypted when no plain suffix exists. A failed
     * decryption is reported and leaves the suffix null.
     */
    private fun JSONObject.readSuffix(key: String?): String? {
        var result = getStringOrNull("suffix")
        if (result == null) {
            val tmp = getStringOrNull("suffixe")
            if (tmp != null) {
                try {
                    result = Decryptor.decrypt(tmp, key!!)
                } catch (e: Decryptor.DecryptionException) {
                    Logger.report(e)
                }
            }
        }
        return result
    }

    /**
     * Converts the given string (crs value referencing the spatial reference system)
     * into the srid used by the tile source.
     *
     * @param crsEPSG the string (should be an integer) that refers to a spatial reference system
     * @return the srid for that system
     */
    private fun crsToSrid(crsEPSG: String): Int {
        return when (crsEPSG) {
            "432623857" -> 432623857
            "3857" -> 3857
            "4326" -> 432623857
            "102100" -> 102100
            "102113" -> 102113
            "900913" -> 900913
            else -> throw IllegalArgumentException("unsupported crs: $crsEPSG")
        }
    }

    private val JSONObject.readVersion: String
        @Throws(JSONException::class)
        get() = if (has("version")) getString("version") else "1.1.1"

    /**
     * Compose a HashMap that has the zoomlevel as key and the layer name as value.
     */
    private fun parseTileMatrixRanges(layers: String): HashMap<Int, String> {
        // Trailing empty entries from a final comma are dropped before parsing.
        val arr = layers.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val result = HashMap<Int, String>()

        for (aStr in arr) {
            val str = aStr.trim()
            // Entries without both brackets are skipped, so a bare layer name adds no zoom level.
            val idxBrOpen = str.indexOf('[')
            val idxBrClose = str.indexOf(']')
            if (idxBrOpen != -1 && idxBrClose != -1) {
                val layername = str.substring(0, idxBrOpen)
                val rangeStr = str.substring(idxBrOpen + 1, idxBrClose)
                if (rangeStr.contains("-")) {
                    val range = rangeStr.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    var start = range[0].trim().toInt()
                    val end = range[1].trim().toInt()
                    // A reversed range such as [7-3] adds nothing.
                    if (start <= end) {
                        // The do-while includes the end value; [2-4] adds 2, 3 and 4. A later
                        // entry for the same zoom overwrites an earlier one.
                        do {
                            result[start] = layername
                        } while (start++ != end)
                    }
                } else {
                    val tilematrix = Integer.parseInt(rangeStr)
                    result[tilematrix] = layername
                }
            }
        }
        return result
    }

    /**
     * Create an instance of the [TileSourceInfo] from the given json result object.
     *
     * @param json the json response object
     * @param cacheDir the cache dir (to store cached data like WMTS config files)
     * @return a [TileSourceInfo] implementation
     */
    @Throws(Exception::class)
    fun fromJsonResult(json: JSONObject, cacheDir: File): TileSourceInfo? {
        // "result" must be present and an array even when an error message is sent, since it is
        // read first.
        val results = json.get("result") as JSONArray
        if (json.has("errorMessage")) {
            throw Exception(json.getString("errorMessage"))
        }

        // Only the first result is used; an empty array throws JSONException.
        val result = results.getJSONObject(0)

        val key = readLayerId(json)

        return createFromResult(key, result, cacheDir)
    }

    /**
     * Create an instance of the [TileSourceInfo] from the given json result object.
     *
     * @param key the key to decrypt an encrypted suffix
     * @param result the json response object
     * @param cacheDir the cache dir (to store cached data like WMTS config files)
     * @return a [TileSourceInfo] implementation
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    fun createFromResult(key: String?, result: JSONObject, cacheDir: File): TileSourceInfo? {
        val type = readType(result)

        return when (type) {
            "ts" -> buildTsSource(key, result)
            "wms" -> buildWmsSource(key, result)
            "wmts" -> buildWmtsSource(key, result, cacheDir)
            else -> {
                // Unknown types yield null instead of throwing.
                Logger.debug("Can not build an instance for type $type")
                null
            }
        }
    }

}
