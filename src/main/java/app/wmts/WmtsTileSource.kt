package app.wmts

import com.miberen.mapapp.TileSourceInfo

/**
 * What a WMTS tile source asks for: the server's matrix sets, the one to use, the layers, style
 * and image format.
 */
class WmtsLayerConfig(
    val matrixSet: MatrixSetReader.MatrixSet,
    val tileMatrixSetId: String,
    layers: String,
    val style: String?
) {
    var layers: String = layers
        private set
    var imageFormat: String = "image/png"
        private set

    fun setLayers(layers: String) {
        this.layers = layers
    }

    fun setImageFormat(format: String) {
        imageFormat = format
    }
}

/**
 * A WMTS layer as a tile source: each tile's key is its KVP GetTile URL in the configured tile
 * matrix set; zoom levels the set lacks have no matrix and ask for the nearest level's id.
 */
class WmtsTileSource(private val config: WmtsLayerConfig) : TileSourceInfo {

    private var suffix: String? = null

    private val matrices = config.matrixSet.sets[config.tileMatrixSetId]
        ?: throw IllegalArgumentException("no tile matrix set ${config.tileMatrixSetId}")

    fun setSuffix(suffix: String?) {
        this.suffix = suffix
    }

    private fun matrixFor(z: Int) = matrices.firstOrNull { it.zoom == z }
        ?: matrices.minByOrNull { kotlin.math.abs(it.zoom - z) }!!

    override fun buildKey(x: Long, y: Long, z: Int): String {
        val sb = StringBuilder(config.matrixSet.serviceUrl)
        sb.append("?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0")
        sb.append("&LAYER=").append(config.layers)
        sb.append("&STYLE=").append(config.style ?: "default")
        sb.append("&FORMAT=").append(config.imageFormat)
        sb.append("&TILEMATRIXSET=").append(config.tileMatrixSetId)
        sb.append("&TILEMATRIX=").append(matrixFor(z).identifier)
        sb.append("&TILEROW=").append(y).append("&TILECOL=").append(x)
        suffix?.let { sb.append(if (it.startsWith("&")) "" else "&").append(it) }
        return sb.toString()
    }

    override fun getName(): String = config.layers

    override fun getAddress(): String = config.matrixSet.serviceUrl

    override fun getDescription(): String? = config.tileMatrixSetId

    override fun getPixelSize(zoomLevel: Int): Int = 0

    override fun getCount(): Int = 0

    override fun getStatus(value: Int): Int = 0
}
