package app.geo

import javax.net.ssl.SSLContext

object TlsContexts {

    /**
     * A TLS context with the platform's key managers and trust store, for tile downloads.
     */
    fun createSslContext(): SSLContext = SSLContext.getInstance("TLS").apply { init(null, null, null) }
}
