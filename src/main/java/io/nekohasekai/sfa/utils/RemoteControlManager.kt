package io.nekohasekai.sfa.utils

import kotlinx.coroutines.flow.MutableStateFlow

data class RemoteServer(val name: String, val address: String)

/** The remote core that the app controls instead of its own; null means the local one. */
object RemoteControlManager {
    val servers = MutableStateFlow<List<RemoteServer>>(emptyList())
    val remoteServer = MutableStateFlow<RemoteServer?>(null)
}
