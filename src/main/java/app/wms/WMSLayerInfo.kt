/*
 * Holds one WMS layer's title, abstract and legend graphic link, and converts them to a JSON
 * string and back so they can be stored in and read from a cache.
 */
package app.wms

import app.geo.getStringOrNull
import org.json.JSONObject

data class WMSLayerInfo(
        val title: String?,
        val abstract: String?,
        val legendGraphicUrl: String?,
        val legendGraphicFormat: String?,
        val fromCache: Boolean = false
) {

    /**
     * The fromCache flag is not written here. fromCachedString sets it to true instead, and its
     * key names must match the ones written here.
     */
    fun toJson(): String {
        return JSONObject().also {
            it.put("title", title)
            it.put("abstract", abstract)
            it.put("legendGraphicURL", legendGraphicUrl)
            it.put("legendGraphicFormat", legendGraphicFormat)
        }.toString()
    }

    companion object {

        fun fromCachedString(cachedString: String): WMSLayerInfo {
            val json = cachedString.let { JSONObject(it) }
            return WMSLayerInfo(
                    json.getStringOrNull("title"),
                    json.getStringOrNull("abstract"),
                    json.getStringOrNull("legendGraphicURL"),
                    json.getStringOrNull("legendGraphicFormat"),
                    true
            )
        }
    }
}
