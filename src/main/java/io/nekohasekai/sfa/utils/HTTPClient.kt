/*
 * Fetches a URL body as text over HttpURLConnection and keeps the last connection, so close() can
 * disconnect it.
 */
package io.nekohasekai.sfa.utils

import java.io.Closeable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HTTPClient : Closeable {
    private var connection: HttpURLConnection? = null

    fun getString(url: String): String {
        val current = URL(url).openConnection() as HttpURLConnection
        connection = current
        current.connectTimeout = 10_000
        current.readTimeout = 30_000
        // Reading responseCode sends the request. A status outside 200..299, for example 404,
        // throws IOException("HTTP 404") before the body is read.
        val code = current.responseCode
        if (code !in 200..299) throw IOException("HTTP $code")
        return current.inputStream.bufferedReader().use { it.readText() }
    }

    override fun close() {
        connection?.disconnect()
    }
}
