/*
 * Keeps the traffic model marked visible only while this composable is composed with watch set.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import io.nekohasekai.sfa.compose.screen.connections.ConnectionsViewModel

@Composable
internal fun TrafficWatchDisposable(watch: Boolean, trafficModel: ConnectionsViewModel) {
    // Keyed on watch, so a flip disposes the old effect first and undoes its setVisible(true).
    DisposableEffect(watch) {
        if (watch) trafficModel.setVisible(true)
        onDispose { if (watch) trafficModel.setVisible(false) }
    }
}
