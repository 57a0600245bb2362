/*
 * Exposes the remote server list as Compose state and renders dropdown entries that choose where
 * control goes. The optional local entry sets the selected remote server to null, each server
 * entry sets it to that server, and every click then dismisses the menu.
 */
package io.nekohasekai.sfa.compose.component

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import io.nekohasekai.sfa.utils.RemoteControlManager
import io.nekohasekai.sfa.utils.RemoteServer

@Composable
fun rememberRemoteServers(): State<List<RemoteServer>> = RemoteControlManager.servers.collectAsState()

@Composable
fun RemoteControlMenuItems(servers: List<RemoteServer>, onDismiss: () -> Unit, showLocal: Boolean) {
    if (showLocal) {
        DropdownMenuItem(text = { Text("Local") }, onClick = {
            RemoteControlManager.remoteServer.value = null
            onDismiss()
        })
    }
    servers.forEach { server ->
        DropdownMenuItem(text = { Text(server.name) }, onClick = {
            RemoteControlManager.remoteServer.value = server
            onDismiss()
        })
    }
}
