/*
 * Keeps the dashboard's profile list and update progress in a state flow. loadProfiles reads
 * profiles on the IO dispatcher. updateProfile refetches one remote profile, rewrites its file
 * only if the text differs, and reloads the box when that profile is the selected one. Errors go
 * out as text on a buffered channel.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import androidx.lifecycle.ViewModel
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.bg.BoxController
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.HTTPClient
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withContext

suspend fun DashboardViewModel.updateProfile(profile: Profile) {
    withContext(Dispatchers.Main) {
        updateState { it.copy(updatingProfileId = profile.id) }
    }
    try {
        val content = HTTPClient().use { client -> client.getString(profile.typed.remoteURL) }
        // Libbox checks the config before the file is touched, so an invalid download throws into
        // the catch below and leaves the old file as it was.
        Libbox.checkConfig(content)
        val profileFile = File(profile.typed.path)
        var changed = false
        if (!profileFile.exists() || profileFile.readText() != content) {
            profileFile.writeText(content)
            changed = true
        }
        profile.typed.lastUpdated = Date()
        ProfileManager.update(profile)
        // Reload only when the selected profile's content changed. A reload failure is reported,
        // but the update is still marked as a success.
        if (changed && profile.id == Settings.selectedProfile) {
            try {
                applySelectedProfile()
            } catch (e: Exception) { sendError(e) }
        }
        loadProfiles()
        withContext(Dispatchers.Main) {
            updateState { it.copy(updateSuccess = profile.id, updatingProfileId = null) }
        }
        // The success marker stays for 1500 ms and is then set to null, even if a newer success
        // was set in the meantime.
        withContext(Dispatchers.Main) { delay(1500); updateState { it.copy(updateSuccess = null) } }
    } catch (e: Exception) {
        sendErrorMessage("Failed to update profile: ${e.message}")
        withContext(Dispatchers.Main) {
            updateState { it.copy(updatingProfileId = null) }
        }
    }
}

data class DashboardUiState(
    val profiles: List<Profile> = emptyList(),
    val selectedProfileId: Long = -1L,
    val updatingProfileId: Long? = null,
    val updateSuccess: Long? = null,
)

class DashboardViewModel : ViewModel() {
    private val state = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = state
    /**
     * trySend never suspends, so once the buffer is full any further messages are lost. Each
     * message reaches only one collector.
     */
    private val errorChannel = Channel<String>(Channel.BUFFERED)
    val errors = errorChannel.receiveAsFlow()

    /**
     * The read and the write are not atomic. Callers here switch to Dispatchers.Main first so that
     * updates do not interleave.
     */
    fun updateState(block: (DashboardUiState) -> DashboardUiState) {
        state.value = block(state.value)
    }

    suspend fun applySelectedProfile() = BoxController.reload()

    fun sendError(error: Throwable) = sendErrorMessage(error.message ?: error.toString())

    fun sendErrorMessage(message: String) {
        errorChannel.trySend(message)
    }

    suspend fun loadProfiles() {
        val profiles = withContext(Dispatchers.IO) { ProfileManager.list() }
        withContext(Dispatchers.Main) {
            updateState { it.copy(profiles = profiles, selectedProfileId = Settings.selectedProfile) }
        }
    }
}
