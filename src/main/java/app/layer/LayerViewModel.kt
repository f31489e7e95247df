package app.layer

import androidx.lifecycle.ViewModel
import app.routes.CacheDownloader
import app.wms.CapabilitiesLoader
import app.wms.WmsLayerConfig

/**
 * What the pages of the add-WMS-layer wizard share: the server's capabilities ([layerSource]),
 * the chosen [layer], how it is to be requested ([layerConfig]) and, once saved, the layers it
 * was registered as ([pendingList]).
 */
class LayerViewModel : ViewModel() {
    var layerSource: CapabilitiesLoader.LayerSource? = null
    var layer: CapabilitiesLoader.Layer? = null
    var layerConfig: WmsLayerConfig? = null
    var pendingList: List<CacheDownloader.LayerInfo>? = null
}
