package app.geo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP GET requests: each returns the status code and the body text (null when the server
 * answers with an error status).
 */
class RequestQueue {

    class Response(val code: Int, val body: String?) {
        val content: String? get() = body
    }

    @Throws(IOException::class)
    fun request(url: String, connectTimeout: Int, readTimeout: Int): Response {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            val code = conn.responseCode
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
            return Response(code, body)
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    fun httpGet(url: String, connectTimeout: Int = 5000, readTimeout: Int = 15000): Response =
        request(url, connectTimeout, readTimeout)

    @Throws(IOException::class)
    fun execute(url: String): Response = httpGet(url)

    /** [execute] for a URL that may be missing, which throws. */
    @Throws(IOException::class)
    fun fetch(url: String?): Response = httpGet(url ?: throw IOException("no URL"))
}
