package app.wms

import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader

/**
 * Fetches a WMS server's GetCapabilities document.
 */
object CapabilitiesProvider {

    class Capabilities(val url: String, val version: WmsVersion, val document: Document)

    /** Loads the capabilities of the WMS at [url] in [version]; throws on network or XML errors. */
    fun create(url: String, version: String): Capabilities {
        val sep = if (url.contains('?')) (if (url.endsWith("?") || url.endsWith("&")) "" else "&") else "?"
        val conn = URL("$url${sep}SERVICE=WMS&REQUEST=GetCapabilities&VERSION=$version").openConnection() as HttpURLConnection
        try {
            val doc = conn.inputStream.use {
                documentBuilder().parse(it)
            }
            return Capabilities(url, WmsVersion.of(version), doc)
        } finally {
            conn.disconnect()
        }
    }

    /** A namespace-aware parser that fetches no external entities or DTDs. */
    fun documentBuilder(): DocumentBuilder = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } }
}
