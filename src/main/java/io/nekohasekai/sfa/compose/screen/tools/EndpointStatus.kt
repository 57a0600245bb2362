package io.nekohasekai.sfa.compose.screen.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.terminal.TailscaleSSHPresentedSession
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Tags of the selected profile's entries of one type in one section ("endpoints" or "services"). */
internal fun selectedProfileTags(section: String, type: String): List<String> = runCatching {
    val profile = ProfileManager.get(Settings.selectedProfile) ?: return emptyList()
    val entries = JSONObject(File(profile.typed.path).readText()).optJSONArray(section) ?: return emptyList()
    (0 until entries.length()).mapNotNull { entries.optJSONObject(it) }
        .filter { it.optString("type") == type }
        .map { it.optString("tag") }
}.getOrDefault(emptyList())

data class TailscalePeerData(
    val id: String,
    val stableID: String,
    val hostName: String,
    val online: Boolean,
    val sshHostKeys: List<String>,
    val tailscaleIPs: List<String>,
)

data class TailscaleUserGroup(val peers: List<TailscalePeerData>)

data class TailscaleEndpointData(
    val endpointTag: String,
    val userGroups: List<TailscaleUserGroup> = emptyList(),
    val selfPeer: TailscalePeerData? = null,
    val unreadFileCount: Int = 0,
)

data class TailscaleStatusState(val endpoints: List<TailscaleEndpointData> = emptyList())

class TailscaleStatusViewModel : ViewModel() {
    val uiState: StateFlow<TailscaleStatusState> = MutableStateFlow(TailscaleStatusState()).also { state ->
        viewModelScope.launch(Dispatchers.IO) {
            state.value = TailscaleStatusState(selectedProfileTags("endpoints", "tailscale").map { TailscaleEndpointData(it) })
        }
    }
}

data class EndpointData(val endpointTag: String)

data class EndpointStatusState(val endpoints: List<EndpointData> = emptyList())

open class EndpointStatusViewModel(type: String) : ViewModel() {
    val uiState: StateFlow<EndpointStatusState> = MutableStateFlow(EndpointStatusState()).also { state ->
        viewModelScope.launch(Dispatchers.IO) {
            state.value = EndpointStatusState(selectedProfileTags("endpoints", type).map(::EndpointData))
        }
    }
}

class OpenConnectStatusViewModel : EndpointStatusViewModel("openconnect")

class OpenVPNStatusViewModel : EndpointStatusViewModel("openvpn")

class TailscaleSSHSharedViewModel : ViewModel() {
    val pendingSession = MutableStateFlow<TailscaleSSHPresentedSession?>(null)

    fun setPendingSession(session: TailscaleSSHPresentedSession) {
        pendingSession.value = session
    }
}

data class TaildropSendSession(val endpointTag: String, val errorMessage: String?)

object TaildropSendManager {
    val sessions = MutableStateFlow<List<TaildropSendSession>>(emptyList())
}
