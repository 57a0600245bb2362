/*
 * Polls the core's connection list while a screen reports that it is visible, and turns cumulative
 * byte counters into per-second deltas. setVisible cancels any running poll before it starts a new
 * one, so at most one loop runs at a time.
 */
package io.nekohasekai.sfa.compose.screen.connections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.nekohasekai.sfa.bg.BoxController
import io.nekohasekai.sfa.compose.model.Connection
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * While visible, reads the running core's connections once a second. Each connection's upload and
 * download, and the totals uplink and downlink, are bytes per second.
 */
class ConnectionsViewModel : ViewModel() {
    private val mutableConnections = MutableStateFlow<List<Connection>>(emptyList())
    val connections: StateFlow<List<Connection>> = mutableConnections.asStateFlow()
    val uplink = MutableStateFlow(0L)
    val downlink = MutableStateFlow(0L)
    private var watch: Job? = null

    fun setVisible(visible: Boolean) {
        watch?.cancel()
        watch = if (visible) viewModelScope.launch { poll() } else null
    }

    private suspend fun poll() {
        // seen holds each connection's cumulative counters from the previous tick, keyed by id. A
        // connection missing from the last tick starts from zero, so its first rate is its whole
        // count so far. For example, 5,000 and then 8,000 uploaded bytes give a rate of 3,000.
        var seen = emptyMap<String, Pair<Long, Long>>()
        var totals: Pair<Long, Long>? = null
        while (viewModelScope.isActive) {
            val service = BoxController.service
            // When no service is running, the list becomes empty.
            val infos = service?.connections().orEmpty()
            mutableConnections.value = infos.map { info ->
                val (up, down) = seen[info.id] ?: (0L to 0L)
                Connection(info.id, info.destination, !info.closed, info.upload - up, info.download - down)
            }
            seen = infos.associate { it.id to (it.upload to it.download) }
            // totals is null on the first tick and after any tick without a service. The first
            // reading after that therefore reports zero instead of the full cumulative total.
            val now = service?.let { it.uploadTotal to it.downloadTotal }
            uplink.value = if (now != null && totals != null) now.first - totals.first else 0L
            downlink.value = if (now != null && totals != null) now.second - totals.second else 0L
            totals = now
            delay(1_000)
        }
    }
}
