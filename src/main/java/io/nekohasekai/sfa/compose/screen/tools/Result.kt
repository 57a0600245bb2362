/*
 * Holds one check outcome within a named group and turns it into a single line of text.
 */
package io.nekohasekai.sfa.compose.screen.tools

internal data class Result(
    val group: String,
    val name: String,
    val status: String,
    val code: Int = 0,
    val latencyMs: Long = 0,
    val mbps: Double = 0.0,
    val bytes: Long = 0,
    val ratio: Double = 0.0,
) {
    /**
     * Fields at zero or below are skipped, so name A, status OK, code 200 and latency 120 give "A
     * · OK · HTTP 200 · 120 мс"; decimals follow the default locale.
     */
    fun display(): String = buildString {
        append(name).append(" · ").append(status)
        if (code > 0) append(" · HTTP ").append(code)
        if (latencyMs > 0) append(" · ").append(latencyMs).append(" мс")
        if (mbps > 0) append(" · ").append(String.format("%.1f", mbps)).append(" Мбит/с")
        if (ratio > 0) append(" · запас ×").append(String.format("%.1f", ratio))
    }
}
