/*
 * Tests SpeedProbe against two kinds of backend on the diagnostics port 20808. connectCore starts
 * the stub server, selects a local profile and starts the core, so requests pass through its mixed
 * inbound to the stub's sites. fakeInbound binds 20808 itself and answers each tunnelled request
 * with raw HTTP built by reply, for codes, delays and sizes the stub server can't produce. A test
 * that uses both must stop the core before calling fakeInbound, or the bind fails because the port
 * is still taken. stop() undoes both after every test.
 */
package io.nekohasekai.sfa.compose.screen.tools

import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.bg.BoxController
import io.nekohasekai.sfa.selectLocalProfile
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubserver.StubServer

@RunWith(AndroidJUnit4::class)
class SpeedProbeTest {
    /**
     * Set by fakeInbound so stop() can close it; closing makes the pending accept() throw, which
     * ends the accept thread and frees 20808 for the next test.
     */
    private var fake: ServerSocket? = null

    @After
    fun stop() {
        runBlocking { BoxController.stop() }
        fake?.close()
    }

    private fun connectCore() {
        StubServer.start()
        selectLocalProfile("Диагностика")
        runBlocking { BoxController.start() }
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed: the TLS socket is later
     * layered over the same stream with no pre-read bytes, so buffering here would swallow the
     * client's handshake. A stream that ends first throws IOException, which drops that
     * connection.
     */
    private fun head(input: InputStream): String {
        val text = StringBuilder()
        while (!text.endsWith("\r\n\r\n")) text.append(input.read().takeIf { it >= 0 }?.toChar() ?: throw IOException())
        return text.toString()
    }

    /**
     * Takes the core's place on 20808 for cases the stub server can't produce: each CONNECT is
     * answered here over TLS with the stub's key, and answer(path) gives the raw HTTP response.
     */
    private fun fakeInbound(answer: (String) -> String) {
        val password = "stubpass".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stub.server.keystore")).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }
        // Only key managers are given, because this side acts only as the TLS server and never
        // checks a peer certificate.
        val tls: SSLSocketFactory = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }.socketFactory
        // Bound to loopback with a backlog of 50; this throws if the core still listens on 20808.
        val server = ServerSocket(20808, 50, InetAddress.getLoopbackAddress()).also { fake = it }
        thread(isDaemon = true) {
            while (true) {
                // accept() fails once stop() closes the socket, and that ends the loop.
                val client = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) {
                    // Any failure, including head() hitting end of stream or answer throwing, only
                    // drops that one connection.
                    runCatching {
                        head(client.getInputStream())
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                        // This createSocket overload returns a server-mode socket over the already
                        // connected client; autoClose true closes the plain socket along with it.
                        tls.createSocket(client, null, true).use {
                            val path = head(it.getInputStream()).split(" ")[1]
                            // ISO-8859-1 writes one byte per character, so the Content-Length that
                            // reply computes from body.length matches the bytes sent.
                            it.getOutputStream().write(answer(path).toByteArray(Charsets.ISO_8859_1))
                        }
                    }
                }
            }
        }
    }

    /**
     * The reason phrase is a fixed X. For example, reply(204) gives "HTTP/1.1 204 X", then
     * "Content-Length: 0", then an empty line.
     */
    private fun reply(code: Int, body: String = "") = "HTTP/1.1 $code X\r\nContent-Length: ${body.length}\r\n\r\n$body"

    @Test
    fun targetsTakeVersionOneAndAtMostSixtyHttpsSites() {
        // Builds {"version":…,"sites":[…]}, with one site of group ai and name N for each URL.
        fun catalog(version: Int, vararg urls: String) = JSONObject().put("version", version).put(
            "sites", JSONArray(urls.map { JSONObject().put("group", "ai").put("name", "N").put("url", it) }),
        ).toString()
        assertEquals(listOf(SiteTarget("ai", "N", "https://a.example/")), SpeedProbe.targets(catalog(1, "https://a.example/")))
        // Each catalog must be rejected: version 2, a plain http URL, and 61 sites, one over the
        // limit.
        listOf(catalog(2, "https://a.example/"), catalog(1, "http://a.example/"), catalog(1, *Array(61) { "https://a.example/" }))
            .forEach { assertThrows(IllegalArgumentException::class.java) { SpeedProbe.targets(it) } }
    }

    @Test
    fun siteStatusFollowsCodeAndGroup() {
        connectCore()
        fun site(group: String, url: String) = SpeedProbe.site(SiteTarget(group, "N", url))
        // The stub's sites send 128 KiB: a full site is timed, an ai or messenger page is read to 32 KiB only.
        val full = site("foreign", "https://google.example/")
        assertEquals(listOf("доступен", 200, 128 * 1024L), listOf(full.status, full.code, full.bytes))
        assertTrue(full.mbps > 0)
        val limited = site("messengers", "https://telegram.example/")
        assertEquals(listOf(32 * 1024L, 0.0), listOf(limited.bytes, limited.mbps))
        // The .invalid top-level domain never resolves, so both sites fail the same way, yet the
        // expected status differs by group.
        assertEquals("нет ответа", site("ai", "https://nowhere.invalid/").status)
        assertEquals("доступен · автопроверка не дождалась", site("russia", "https://nowhere.invalid/").status)
        // Frees 20808 for fakeInbound.
        runBlocking { BoxController.stop() }
        // "/503" becomes code 503. The body "small" is 5 bytes, which is where the 5L below comes
        // from.
        fakeInbound { reply(it.drop(1).toInt(), "small") }
        mapOf(
            200 to "доступен", 302 to "доступен · сайт ответил переходом", 403 to "доступен · сайт ограничил автопроверку",
            503 to "ошибка сайта", 600 to "неожиданный ответ",
        ).forEach { (code, status) ->
            val result = site("foreign", "https://diagnostics.example/$code")
            assertEquals(listOf(status, code, 5L, 0.0), listOf(result.status, result.code, result.bytes, result.mbps))
        }
    }

    @Test
    fun latencyIsTheMedianOfAnswered204s() {
        // Each connection takes the next delay in order (0, 2 s, 600 ms), then 0 once the deque is
        // empty. The asserted range admits the 600 ms answer plus overhead but not the 2 s one.
        val delays = ArrayDeque(listOf(0L, 2_000L, 600L))
        var code = 204
        // synchronized because every connection runs on its own thread. code is read when each
        // answer is built, so the change to 500 below affects later connections only.
        fakeInbound { Thread.sleep(synchronized(delays) { delays.removeFirstOrNull() } ?: 0); reply(code) }
        val median = SpeedProbe.latency()
        assertEquals("доступен", median.status)
        assertTrue("${median.latencyMs}", median.latencyMs in 600 until 2_000)
        code = 500
        assertEquals(Result("core", "Шлюз · отклик HTTPS", "нет ответа"), SpeedProbe.latency())
    }

    @Test
    fun downloadCountsOnlyBodiesOfExactlyFourMiB() {
        // 4 shl 20 is 4,194,304 bytes. Connections take an exact size, then one byte over, one
        // under and one over. Once the deque is empty, removeFirst throws and the connection is
        // dropped unanswered.
        val sizes = ArrayDeque(listOf(4 shl 20, (4 shl 20) + 1, (4 shl 20) - 1, (4 shl 20) + 1))
        fakeInbound { reply(200, "x".repeat(synchronized(sizes) { sizes.removeFirst() })) }
        val measured = SpeedProbe.download()
        assertEquals(listOf("измерено", 4L shl 20), listOf(measured.status, measured.bytes))
        assertEquals(Result("core", "Загрузка с нашего узла", "ошибка"), SpeedProbe.download())
    }

    @Test
    fun videoChecksThePlaylistAndItsSegments() {
        connectCore()
        val stream = SpeedProbe.video()
        // Three segments of 512 KiB are expected from the stub server's stream.
        assertEquals(listOf("измерено", 3 * 512 * 1024L), listOf(stream.status, stream.bytes))
        assertTrue(stream.ratio > 0)
        runBlocking { BoxController.stop() }
        // A playlist with one segment, a.ts, whose body "segment" is 7 bytes, matching the 7L
        // expected below.
        var playlist = reply(200, "#EXTM3U\n#EXTINF:4.0,\na.ts\n")
        // playlist is read on every request, so reassigning it changes what the next video() call
        // sees. Any path containing bad gets 404, and any other path gets the 7-byte segment.
        fakeInbound { if (it.endsWith("index.m3u8")) playlist else if ("bad" in it) reply(404) else reply(200, "segment") }
        assertEquals(listOf("измерено", 7L), SpeedProbe.video().let { listOf(it.status, it.bytes) })
        // Each of these must give an error: a 404, a wrong header, no segments, four entries, an
        // absolute URL, a path leading out of the video folder, and a segment that answers 404.
        listOf(
            reply(404), reply(200, "#EXTM3X\na.ts\n"), reply(200, "#EXTM3U\n"), reply(200, "#EXTM3U\na\nb\nc\nd\n"),
            reply(200, "#EXTM3U\nhttps://diag.example/diag-v1/video/a.ts\n"), reply(200, "#EXTM3U\n../download?bytes=7\n"),
            reply(200, "#EXTM3U\na.ts\nbad.ts\n"),
        ).forEach {
            playlist = it
            // The playlist text is the assertion message, so a failure shows which case broke.
            assertEquals(it, Result("video", "HLS · наш поток", "ошибка"), SpeedProbe.video())
        }
    }

    @Test
    fun displayLeavesOutZeroFields() {
        // bytes = 9 is set but must not appear in the text.
        assertEquals("N · нет ответа", Result("g", "N", "нет ответа", bytes = 9).display())
        // The 9 given here is also absent from the expected text, while the code, latency, speed
        // and ratio each appear once.
        assertEquals("N · измерено · HTTP 200 · 5 мс · 1.5 Мбит/с · запас ×2.0", Result("g", "N", "измерено", 200, 5, 1.5, 9, 2.0).display())
    }
}
