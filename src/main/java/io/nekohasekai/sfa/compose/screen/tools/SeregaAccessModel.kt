/*
 * Keeps the access screen's phase, message and busy flag as Compose state and drives a session
 * through code submission and refresh. Each action is refused while busy and runs in the
 * view-model scope. The session reports progress through the publish callback. Failures other than
 * cancellation become an error state, and busy is cleared when the action ends.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.app.Application
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class SeregaAccessModel(app: Application) : AndroidViewModel(app) {

    /**
     * The session and its gateway live as long as this view model, so they survive configuration
     * changes within the hosting activity.
     */
    private val gateway = AndroidGateway(PersonalAccess(app))
    private val session = SeregaAccessSession(gateway)

    var phase by mutableStateOf(AccessPhase.Idle)
        private set

    var message by mutableStateOf("Введите личный код доступа.")
        private set

    var busy by mutableStateOf(false)
        private set

    fun submit(code: String) {
        // Busy is set before launching, so a repeated call returns early while the first action is
        // still running.
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                session.activate(code, ::publish)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                publish(AccessUiState(AccessPhase.Error, seregaAccessErrorMessage(error), false))
            } finally {
                busy = false
            }
        }
    }

    fun refresh() {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                session.refresh(::publish)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                publish(AccessUiState(AccessPhase.Error, seregaAccessErrorMessage(error), false))
            } finally {
                busy = false
            }
        }
    }

    /**
     * The session calls this with each state it reports, and the error paths call it too; all
     * three fields are replaced together.
     */
    private fun publish(state: AccessUiState) {
        phase = state.phase
        message = state.message
        busy = state.busy
    }
}

@Composable
fun rememberSeregaAccessModel(): SeregaAccessModel {
    val context = LocalContext.current
    // Walk the ContextWrapper chain to the hosting activity so the model is activity-scoped.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<ComponentActivity>()
            .first()
    }
    // The call to first() throws if no ComponentActivity is in the chain. With the activity as
    // store owner, every screen in that activity gets the same model.
    return viewModel(viewModelStoreOwner = activity)
}
