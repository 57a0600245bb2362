// Stand-in for the VPN core's mobile library service: every "mixed" inbound becomes a local HTTP
// proxy (absolute-URI requests and CONNECT tunnels) that dials targets directly and counts the
// bytes it relays; an inbound with users asks for one of them (HTTP Basic). Other inbound types
// need a device and are ignored.
package io.nekohasekai.libbox

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** [users] holds "username:password" entries; empty means no authentication. */
internal class MixedInbound(val tag: String, val listen: String, val port: Int, val users: Set<String>)

class ConnectionInfo(
    val id: String,
    val destination: String,
    val upload: Long,
    val download: Long,
    val closed: Boolean,
)

class BoxService internal constructor(private val inbounds: List<MixedInbound>) {
    private class Connection(val id: String, val destination: String) {
        val upload = AtomicLong()
        val download = AtomicLong()
        @Volatile var closed = false
    }

    private val servers = ConcurrentLinkedDeque<ServerSocket>()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    // Newest first.
    private val records = ConcurrentLinkedDeque<Connection>()
    private val nextId = AtomicLong()
    private val totalUpload = AtomicLong()
    private val totalDownload = AtomicLong()
    @Volatile private var stopped = false

    val uploadTotal: Long get() = totalUpload.get()
    val downloadTotal: Long get() = totalDownload.get()

    /** Binds every mixed inbound; if one fails, everything bound so far is closed again. */
    fun start() {
        for (inbound in inbounds) {
            val server = ServerSocket()
            servers += server
            try {
                server.bind(InetSocketAddress(InetAddress.getByName(inbound.listen), inbound.port))
            } catch (error: IOException) {
                close()
                throw Exception("inbound \"${inbound.tag}\": listen ${inbound.listen}:${inbound.port}: ${error.message}", error)
            }
            thread(isDaemon = true, name = "mixed-${inbound.tag}") {
                while (!server.isClosed) {
                    val client = try { server.accept() } catch (_: IOException) { break }
                    thread(isDaemon = true) { handle(client, inbound.users) }
                }
            }
        }
    }

    fun close() {
        stopped = true
        servers.forEach { runCatching { it.close() } }
        sockets.forEach { runCatching { it.close() } }
        records.forEach { it.closed = true }
    }

    fun connections(): List<ConnectionInfo> = records.map {
        ConnectionInfo(it.id, it.destination, it.upload.get(), it.download.get(), it.closed)
    }

    private fun track(socket: Socket) {
        sockets += socket
        // close() may have run just before the socket was added.
        if (stopped) socket.close()
    }

    private fun handle(client: Socket, users: Set<String>) {
        var target: Socket? = null
        var record: Connection? = null
        try {
            track(client)
            val input = BufferedInputStream(client.getInputStream())
            val lines = readHead(input)?.split("\r\n")
            val request = lines?.first()?.split(" ")
            if (lines == null || request == null || request.size != 3) return reply(client, "400 Bad Request")
            val (method, uri, version) = request
            val credentials = lines.firstOrNull { it.startsWith("proxy-authorization: basic ", true) }?.substring(27)
                ?.let { runCatching { String(Base64.getDecoder().decode(it.trim())) }.getOrNull() }
            if (users.isNotEmpty() && credentials !in users) {
                return reply(client, "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"mixed\"")
            }
            val host: String
            val port: Int
            var head: ByteArray? = null
            // Only HTTP is spoken on this port, whereas the core's mixed inbound also accepts
            // SOCKS4 and SOCKS5 on the same port. A SOCKS greeting is not handled as SOCKS here.
            if (method.equals("CONNECT", ignoreCase = true)) {
                val colon = uri.lastIndexOf(':')
                host = if (colon > 0) uri.substring(0, colon) else ""
                port = uri.substring(colon + 1).toIntOrNull() ?: 0
            } else {
                val parsed = runCatching { URI(uri) }.getOrNull()
                if (parsed?.scheme?.lowercase() != "http" || parsed.host == null) return reply(client, "400 Bad Request")
                host = parsed.host
                port = if (parsed.port == -1) 80 else parsed.port
                val path = parsed.rawPath.ifEmpty { "/" } + (parsed.rawQuery?.let { "?$it" } ?: "")
                // One request per connection, so a reused client connection cannot reach another host.
                val headers = lines.drop(1).filter {
                    it.isNotEmpty() && !it.startsWith("proxy-", true) && !it.startsWith("connection:", true)
                }
                head = (listOf("$method $path $version") + headers + "Connection: close" + "" + "")
                    .joinToString("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
            if (host.isEmpty() || port !in 1..65535) return reply(client, "400 Bad Request")
            val connection = Connection(nextId.incrementAndGet().toString(), "$host:$port")
            record = connection
            records.addFirst(connection)
            if (stopped) return
            val socket = Socket()
            target = socket
            track(socket)
            try {
                socket.connect(InetSocketAddress(host.removeSurrounding("[", "]"), port), 10_000)
            } catch (_: IOException) {
                return reply(client, "502 Bad Gateway")
            }
            if (head == null) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            } else {
                socket.getOutputStream().write(head)
                connection.upload.addAndGet(head.size.toLong())
                totalUpload.addAndGet(head.size.toLong())
            }
            val uploader = thread(isDaemon = true) {
                relay(input, socket, client, connection.upload, totalUpload)
            }
            relay(socket.getInputStream(), client, socket, connection.download, totalDownload)
            // A forwarded request ends with its response; the client must not keep the connection.
            if (head != null) client.close()
            uploader.join()
        } catch (_: IOException) {
        } finally {
            listOfNotNull(client, target).forEach {
                runCatching { it.close() }
                sockets -= it
            }
            record?.closed = true
        }
    }

    /** Copies until end of stream, then half-closes [to]; on an error both sockets are closed. */
    private fun relay(from: InputStream, to: Socket, other: Socket, counter: AtomicLong, total: AtomicLong) {
        val buffer = ByteArray(16 * 1024)
        try {
            val output = to.getOutputStream()
            while (true) {
                val count = from.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
                counter.addAndGet(count.toLong())
                total.addAndGet(count.toLong())
            }
            to.shutdownOutput()
        } catch (_: IOException) {
            runCatching { to.close() }
            runCatching { other.close() }
        }
    }

    private fun reply(client: Socket, status: String) {
        client.getOutputStream().write("HTTP/1.1 $status\r\nConnection: close\r\n\r\n".toByteArray())
    }

    /** Reads up to the blank line ending the request head; null if the stream ends first or it is too long. */
    private fun readHead(input: InputStream): String? {
        val head = ByteArrayOutputStream()
        var matched = 0
        while (head.size() < 64 * 1024) {
            val byte = input.read()
            if (byte < 0) return null
            head.write(byte)
            matched = if (byte == "\r\n\r\n"[matched].code) matched + 1 else if (byte == '\r'.code) 1 else 0
            if (matched == 4) return head.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r\n\r\n")
        }
        return null
    }
}
