// Stand-in for every remote host the app names, written from the app's callers: the access and
// call API (StubState), the diagnostics host used by SpeedProbe, the two model hosts used by
// SeregaCallText.pull, and any other host (the diagnostics catalog's sites). One HTTPS listener on
// 127.0.0.1:443 tells them apart by the Host header. scripts/stub-certs.sh makes its key store,
// the trust store and the hosts file that map those names to 127.0.0.1.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Random
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

object StubServer {
    /** Model files are this long unless the query asks for ?bytes=N: above both pull() minimums. */
    const val MODEL_BYTES = 85_000_000L

    /** Any other host answers 200 with this many bytes. */
    const val SITE_BYTES = 128 * 1024L

    const val SEGMENT_BYTES = 512 * 1024L
    const val SEGMENTS = 3
    const val DIAGNOSTICS_HOST = "diagnostics.example"
    val modelHosts = setOf("huggingface.co", "models.silero.ai")

    private val filler = ByteArray(64 * 1024).also { Random(7).nextBytes(it) }
    private var server: HttpsServer? = null

    /**
     * Starts the server once per JVM. If 127.0.0.1:443 is already bound (by this class loaded in
     * another class loader, or an earlier start), the running one is used and false is returned.
     */
    @JvmStatic @Synchronized fun start(): Boolean {
        if (server != null) return false
        val context = sslContext()
        val created = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", StubState.PORT), 64)
        } catch (_: BindException) {
            return false
        }
        created.httpsConfigurator = HttpsConfigurator(context)
        created.executor = Executors.newFixedThreadPool(8) { Thread(it, "stub-server").apply { isDaemon = true } }
        created.createContext("/") { exchange -> exchange.use(::handle) }
        // The dispatcher thread takes its daemon flag from the thread that starts it, so a daemon
        // thread starts it and the server never keeps a finished test JVM alive.
        Thread { created.start() }.apply { isDaemon = true; start(); join() }
        server = created
        return true
    }

    /**
     * Starts the server, issues one code (device limit from the first argument, default 1) and
     * prints it. If a server already runs, the code comes from it and main returns at once.
     */
    @JvmStatic fun main(args: Array<String>) {
        val limit = args.firstOrNull()?.toIntOrNull() ?: 1
        val started = start()
        val code = if (started) StubState.issueCode(limit) else StubAdmin.issueCode(limit)
        println(if (started) "Stub server on https://127.0.0.1:443 (Ctrl-C stops it)." else "Stub server already running.")
        println("Code for $limit device(s): $code")
        if (started) Thread.currentThread().join()
    }

    // SunJSSE is named so that a security provider added by the test sandbox is not picked instead.
    private fun sslContext(): SSLContext {
        val path = System.getProperty("stub.server.keystore", "target/stub-server/server.p12")
        val password = System.getProperty("stub.server.keystore.password", "stubpass").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            when (host) {
                StubState.API_HOST -> api(exchange, path)
                DIAGNOSTICS_HOST -> diagnostics(exchange, path, query)
                in modelHosts -> bytes(exchange, query["bytes"]?.toLongOrNull()?.takeIf { it >= 0 } ?: MODEL_BYTES)
                else -> bytes(exchange, SITE_BYTES, "text/html")
            }
        } catch (_: IOException) {
            // The client went away, e.g. after reading only the bytes it wanted.
        }
    }

    private fun api(exchange: HttpExchange, path: String) {
        val method = exchange.requestMethod
        val file = path.removePrefix("/access-api/v1/app-update/files/")
        val update = StubState.update
        if (file != path) {
            if (method == "GET" && file == update.file) bytes(exchange, update.size, "application/vnd.android.package-archive")
            else json(exchange, Reply(404, JSONObject().put("error", "not_found")))
            return
        }
        val text = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val body = try {
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (_: JSONException) {
            return json(exchange, Reply(400, JSONObject().put("error", "json")))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        json(exchange, when {
            path.startsWith("/access-api/") -> StubState.access(method, path.removePrefix("/access-api"), body, token)
            path.startsWith("/access-call/") -> StubState.call(method, path.removePrefix("/access-call"), body, token)
            path.startsWith("/stub-admin/") -> StubState.admin(method, path.removePrefix("/stub-admin"), body)
            else -> Reply(404, JSONObject().put("error", "not_found"))
        })
    }

    private fun diagnostics(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val segment = Regex("^/diag-v1/video/seg(\\d+)\\.ts$").find(path)?.groupValues?.get(1)?.toIntOrNull()
        when {
            path == "/diag-v1/health" -> empty(exchange, 204)
            path == "/diag-v1/download" -> query["bytes"]?.toLongOrNull()?.takeIf { it >= 0 }
                ?.let { bytes(exchange, it) } ?: empty(exchange, 400)
            path == "/diag-v1/upload" && exchange.requestMethod == "POST" -> {
                exchange.requestBody.use { it.transferTo(OutputStream.nullOutputStream()) }
                empty(exchange, 204)
            }
            path == "/diag-v1/video/index.m3u8" -> {
                val playlist = buildString {
                    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n")
                    repeat(SEGMENTS) { append("#EXTINF:4.000,\nseg$it.ts\n") }
                    append("#EXT-X-ENDLIST\n")
                }
                send(exchange, 200, playlist.toByteArray(), "application/vnd.apple.mpegurl")
            }
            segment != null && segment < SEGMENTS -> bytes(exchange, SEGMENT_BYTES, "video/mp2t")
            else -> empty(exchange, 404)
        }
    }

    private fun json(exchange: HttpExchange, reply: Reply) =
        send(exchange, reply.status, reply.body.toString().toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, status: Int, data: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        exchange.responseBody.use { it.write(data) }
    }

    private fun empty(exchange: HttpExchange, status: Int) {
        exchange.sendResponseHeaders(status, -1)
    }

    /** Streams exactly count bytes. */
    private fun bytes(exchange: HttpExchange, count: Long, type: String = "application/octet-stream") {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, if (count == 0L) -1 else count)
        exchange.responseBody.use { out ->
            var left = count
            while (left > 0) {
                val size = minOf(left, filler.size.toLong()).toInt()
                out.write(filler, 0, size)
                left -= size
            }
        }
    }
}
