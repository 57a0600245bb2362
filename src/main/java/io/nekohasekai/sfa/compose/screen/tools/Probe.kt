package io.nekohasekai.sfa.compose.screen.tools

/** One fetch through the diagnostics inbound: HTTP code, time to headers, bytes read, total time. */
internal data class Probe(val code: Int, val latencyMs: Long, val bytes: Long, val elapsedMs: Long)
