/*
 * Draws the home tab: the connection hero with live rates, the selected profile's name and,
 * optionally, the proxy server address. It reads the core status from BoxController, the profiles
 * from the dashboard view model, and traffic from a ConnectionsViewModel that is told whether the
 * core is started. Start and stop run in the composition's coroutine scope, and any exception goes
 * to the view model as an error. A preference can make a disconnect ask for confirmation first.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.bg.BoxController
import io.nekohasekai.sfa.compose.screen.connections.ConnectionsViewModel
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.constant.Status
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The server of the profile's "proxy" outbound, or null. */
internal fun profileServer(path: String): String? = runCatching {
    // Every failure is caught by runCatching and yields null: a missing file, bad JSON, no
    // outbounds array, no outbound tagged "proxy" (first throws), or no server field.
    val outbounds = JSONObject(File(path).readText()).getJSONArray("outbounds")
    (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
        .first { it.optString("tag") == "proxy" }.getString("server")
}.getOrNull()

@Composable
internal fun HomeTab(
    navController: NavController,
    viewModel: DashboardViewModel,
    trafficModel: ConnectionsViewModel = viewModel(),
) {
    val context = LocalContext.current
    // This is the same preference file that the locations and split tabs read.
    val prefs = remember(context) { context.getSharedPreferences("serega_ui", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val status by BoxController.status.collectAsState()
    val state by viewModel.uiState.collectAsState()
    val profile = state.profiles.firstOrNull { it.id == state.selectedProfileId }
    val connections by trafficModel.connections.collectAsState()
    val uplink by trafficModel.uplink.collectAsState()
    val downlink by trafficModel.downlink.collectAsState()
    val apps = seregaAppTraffic(connections)
    var showTraffic by remember { mutableStateOf(false) }
    var askDisconnect by remember { mutableStateOf(false) }
    // Recomputed on IO whenever the selected profile's path changes. The value is null while
    // loading and when no profile is selected.
    val server by produceState<String?>(null, profile?.typed?.path) {
        value = profile?.let { withContext(Dispatchers.IO) { profileServer(it.typed.path) } }
    }
    // Passes whether the core is started, so traffic watching follows the core status.
    TrafficWatchDisposable(status == Status.Started, trafficModel)

    // Launches the action in the remembered scope, which is cancelled when this tab leaves
    // composition. Exceptions go to sendError instead of propagating.
    fun run(action: suspend () -> Unit) {
        scope.launch {
            try {
                action()
            } catch (error: Exception) {
                viewModel.sendError(error)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(LocalScaffoldPadding.current)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SeregaBrandHero(
            status = status,
            profileName = profile?.name,
            downlink = "${Libbox.formatBytes(downlink)}/s",
            uplink = "${Libbox.formatBytes(uplink)}/s",
            onToggleVpn = {
                when {
                    // Only a Stopped core starts. A tap while Starting or Stopping takes one of
                    // the stop paths. stop() waits for the mutex, so a stop requested during
                    // Starting runs after the start finishes and stops the core.
                    status == Status.Stopped -> run { BoxController.start() }
                    prefs.getBoolean("confirm_disconnect", false) -> askDisconnect = true
                    else -> run { BoxController.stop() }
                }
            },
            onNeedAccess = { navController.navigate("tools/serega_access") },
            downloadIcon = rememberSeregaAppIcon(apps.maxByOrNull { it.download }?.packageName),
            uploadIcon = rememberSeregaAppIcon(apps.maxByOrNull { it.upload }?.packageName),
            onTrafficClick = { showTraffic = true },
        )
        profile?.let { Text(it.name, color = Color.White) }
        // The address shows by default; only a stored false hides it.
        if (server != null && prefs.getBoolean("show_server_address", true)) {
            Text("Узел: $server", color = Color(0xFF9A9AA1))
        }
    }
    if (showTraffic) {
        SeregaTrafficSheet(apps, status == Status.Started) { showTraffic = false }
    }
    if (askDisconnect) {
        AlertDialog(
            onDismissRequest = { askDisconnect = false },
            confirmButton = {
                TextButton(onClick = {
                    askDisconnect = false
                    run { BoxController.stop() }
                }) { Text("Отключить") }
            },
            dismissButton = { TextButton(onClick = { askDisconnect = false }) { Text("Отмена") } },
            title = { Text("Отключить VPN?") },
        )
    }
}
