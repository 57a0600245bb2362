/*
 * Pairs a latency in milliseconds with a connection count, and either one may be null.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

data class EntranceSignal(val latencyMs: Long? = null, val connections: Int? = null)
