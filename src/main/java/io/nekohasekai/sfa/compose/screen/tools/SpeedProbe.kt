/*
 * Measures network reachability and speed through a local proxy on port 20808. It checks a parsed
 * list of HTTPS site targets and times latency, download, upload and HLS transfers against a fixed
 * diagnostics host. Requests go through fetch or a hand-built HttpURLConnection opened on
 * diagnosticProxy. The object's init installs an Authenticator that answers that proxy's
 * challenge. The public checks, apart from targets, catch their own failures and return a status
 * row, while fetch and targets let exceptions reach the caller.
 */
package io.nekohasekai.sfa.compose.screen.tools

import io.nekohasekai.sfa.Application
import java.io.InputStream
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Socket
import java.net.URI
import java.net.URL
import java.security.SecureRandom

import org.json.JSONObject

internal object SpeedProbe {

    /**
     * Runs once, on first use of the object; setDefault replaces the JVM-wide authenticator, so it
     * covers every connection in the process.
     */
    init {
        // The diagnostics inbound asks for the password that PersonalAccess wrote into the profile.
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication() =
                if (requestorType == RequestorType.PROXY && requestingPort == 20808)
                    PasswordAuthentication("diagnostics", PersonalAccess(Application.application).diagnosticsPassword().toCharArray())
                else null
        })
    }

    // Checks whether the local proxy inbound accepts connections.
    fun proxyAvailable(): Boolean = try {
        // A bare TCP connect with a 700 ms timeout; the socket closes at once and nothing is sent.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 20808), 700) }
        true
    } catch (e: Exception) {
        // Refusal, timeout or any other failure all read as unavailable.
        false
    }

    fun targets(json: String): List<SiteTarget> {
        val root = JSONObject(json)
        // A version other than 1, more than 60 sites or a non-HTTPS url makes require throw.
        // Missing keys throw from the JSON calls, so one bad entry rejects the whole list. An
        // empty sites array gives an empty list.
        require(root.getInt("version") == 1)
        val sites = root.getJSONArray("sites")
        require(sites.length() <= 60)
        return (0 until sites.length()).map {
            val site = sites.getJSONObject(it)
            val url = site.getString("url")
            require(URI(url).scheme == "https")
            SiteTarget(site.getString("group"), site.getString("name"), url)
        }
    }

    fun fetch(rawUrl: String, maxBytes: Int, timeoutMs: Int = 9_000): Probe {
        val connection = URL(rawUrl).openConnection(diagnosticProxy) as HttpURLConnection
        // Redirects are not followed, so a 3xx is timed and reported as it is.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5_000
        connection.readTimeout = timeoutMs
        connection.setRequestProperty("User-Agent", "SeregaVPN-Diagnostics/0.2")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("Cookie", "")
        // Full-size site probes only ask for the first 256 KiB.
        if (maxBytes == MAX_SITE_BYTES) connection.setRequestProperty("Range", "bytes=0-262143")
        val started = System.nanoTime()
        try {
            val code = connection.responseCode
            // Taken when responseCode returns, so it covers connecting and waiting for headers but
            // not the body.
            val firstByteMs = (System.nanoTime() - started) / 1_000_000
            // For 4xx and 5xx the body is drained from errorStream, and a null stream counts as 0
            // bytes. Reading stops at maxBytes.
            val bytes = (if (code >= 400) connection.errorStream else connection.inputStream)?.use { input ->
                readLimited(input, maxBytes)
            } ?: 0L
            return Probe(code, firstByteMs, bytes, (System.nanoTime() - started) / 1_000_000)
        } finally {
            // Exceptions reach the caller, but disconnect still runs.
            connection.disconnect()
        }
    }

    // Reads and discards at most maxBytes, returning the number of bytes read.
    private fun readLimited(stream: InputStream, maxBytes: Int): Long {
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (total < maxBytes) {
            // Each read asks only for what is still allowed. For example, maxBytes 40000 gives a
            // 32768-byte read and then at most 7232, so total never passes maxBytes.
            val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), maxBytes - total).toInt())
            if (read < 0) break
            total += read
        }
        return total
    }

    // Throughput in Mbit/s.
    private fun rate(bytes: Long, ms: Long): Double =
        if (ms > 0) bytes * 8.0 / (ms * 1_000.0) else 0.0

    fun site(target: SiteTarget): Result = try {
        // The ai and messengers groups get the smaller cap and never get a throughput figure.
        val limited = target.group == "ai" || target.group == "messengers"
        val probe = fetch(target.url, if (limited) MAX_PUBLIC_SERVICE_BYTES else MAX_SITE_BYTES)
        val status = when (probe.code) {
            in 200..299 -> "доступен"
            in 300..399 -> "доступен · сайт ответил переходом"
            in 400..499 -> "доступен · сайт ограничил автопроверку"
            in 500..599 -> "ошибка сайта"
            else -> "неожиданный ответ"
        }
        // Throughput is reported only for a 2xx reply that delivered at least 65536 bytes;
        // otherwise it is 0.0.
        Result(
            target.group, target.name, status, probe.code, probe.latencyMs,
            if (!limited && probe.code in 200..299 && probe.bytes >= 64 * 1024) rate(probe.bytes, probe.elapsedMs) else 0.0,
            probe.bytes
        )
    } catch (e: Exception) {
        // A failure on a russia target is still labelled reachable, with a note that the check
        // stopped waiting; other groups report no answer.
        if (target.group == "russia")
            Result(target.group, target.name, "доступен · автопроверка не дождалась")
        else
            Result(target.group, target.name, "нет ответа")
    }

    fun latency(): Result {
        val samples = buildList {
            // Failures and non-204 replies are dropped, so 0 to 3 samples remain.
            repeat(3) {
                try {
                    val probe = fetch("https://diagnostics.example/diag-v1/health", 1)
                    if (probe.code == 204) add(probe.latencyMs)
                } catch (e: Exception) {
                }
            }
        }.sorted()
        return if (samples.isEmpty()) {
            Result("core", "Шлюз · отклик HTTPS", "нет ответа")
        } else {
            // size / 2 picks the median of three samples; with two samples it takes the slower
            // one.
            Result("core", "Шлюз · отклик HTTPS", "доступен", 0, samples[samples.size / 2])
        }
    }

    fun download(): Result = try {
        val samples = buildList {
            repeat(2) {
                // The cap is one byte above 4 MiB, so an oversized body fails the exact-size check
                // below instead of being cut to a passing length.
                val probe = fetch(
                    "https://diagnostics.example/diag-v1/download?bytes=4194304&r=${System.nanoTime()}",
                    4 * 1024 * 1024 + 1,
                    15_000
                )
                // For example, 4194304 bytes in 2000 ms gives 33554432 bits / 2000000 = 16.78
                // Mbit/s. The result is the mean of the passing runs.
                if (probe.code == 200 && probe.bytes == 4L * 1024 * 1024)
                    add(rate(probe.bytes, probe.elapsedMs))
            }
        }
        if (samples.isEmpty()) Result(
            "core", "Загрузка с нашего узла", "ошибка"
        ) else Result(
            "core", "Загрузка с нашего узла", "измерено", 0, 0,
            samples.average(), 4L * 1024 * 1024
        )
    } catch (e: Exception) {
        // An exception in either run discards any sample already taken.
        Result("core", "Загрузка с нашего узла", "ошибка")
    }

    fun upload(): Result = try {
        val connection = URL("https://diagnostics.example/diag-v1/upload")
            .openConnection(diagnosticProxy) as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 5_000
        connection.readTimeout = 15_000
        // This must equal what is written: 32 writes of the 64 KiB chunk make exactly 2097152
        // bytes.
        connection.setFixedLengthStreamingMode(2 * 1024 * 1024)
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        val chunk = ByteArray(64 * 1024).also { SecureRandom().nextBytes(it) }
        // The timer spans sending and waiting for the response code, so the server's reply time is
        // part of the rate.
        val started = System.nanoTime()
        try {
            connection.outputStream.use { output -> repeat(32) { output.write(chunk) } }
            val code = connection.responseCode
            if (code == 204) {
                Result(
                    "core", "Отдача на наш узел", "измерено", 0, 0,
                    rate(2L * 1024 * 1024, (System.nanoTime() - started) / 1_000_000)
                )
            } else {
                Result("core", "Отдача на наш узел", "ошибка", code)
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Result("core", "Отдача на наш узел", "ошибка")
    }

    fun video(): Result = try {
        val playlistUrl = URL("https://diagnostics.example/diag-v1/video/index.m3u8")
        val connection = playlistUrl.openConnection(diagnosticProxy) as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 9_000
        // The timer starts before the playlist request, so both figures include fetching the
        // playlist.
        val started = System.nanoTime()
        val playlist = try {
            require(connection.responseCode == 200)
            // The whole body is read, then only its first 8 KiB of characters are kept.
            connection.inputStream.bufferedReader().use { it.readText() }.take(8 * 1024)
        } finally {
            connection.disconnect()
        }
        require(playlist.startsWith("#EXTM3U"))
        val segments = playlist.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        // Each non-blank line outside a tag is a segment; only 1 to 3 segments pass.
        require(segments.size in 1..3)
        var bytes = 0L
        segments.forEach { relative ->
            val segmentUrl = URL(playlistUrl, relative)
            // Segments must stay on the playlist's host and directory.
            require(segmentUrl.host == playlistUrl.host &&
                segmentUrl.path.startsWith("/diag-v1/video/"))
            // Any segment that fails or is not 200 fails the whole measurement.
            val probe = fetch(segmentUrl.toString(), 8 * 1024 * 1024, 15_000)
            require(probe.code == 200)
            bytes += probe.bytes
        }
        val elapsed = (System.nanoTime() - started) / 1_000_000
        // Sums the number between the colon and the comma of each EXTINF tag, counting unparsable
        // ones as 0. For example, three 4-second segments in 3000 ms give 12 * 1000 / 3000 = 4.0.
        val duration = playlist.lines()
            .filter { it.startsWith("#EXTINF:") }
            .sumOf { it.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0 }
        // The last value is playback seconds per wall-clock second of downloading.
        Result(
            "video", "HLS · наш поток", "измерено", 0, 0, rate(bytes, elapsed),
            bytes, if (elapsed > 0) duration * 1_000.0 / elapsed else 0.0
        )
    } catch (e: Exception) {
        // A failed require, a bad URL or a network error all end here.
        Result("video", "HLS · наш поток", "ошибка")
    }
}
