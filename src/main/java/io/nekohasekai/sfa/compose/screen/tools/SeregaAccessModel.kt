package io.nekohasekai.sfa.compose.screen.tools

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class SeregaAccessModel(app: Application) : AndroidViewModel(app) {

    private val gateway = AndroidGateway(PersonalAccess(app))
    private val session = SeregaAccessSession(gateway)

    var phase by mutableStateOf(AccessPhase.Idle)
        private set

    var message by mutableStateOf("Введите личный код доступа.")
        private set

    var busy by mutableStateOf(false)
        private set

    fun submit(code: String) {
        // Ignores taps while a request runs; finally clears busy after success, failure or
        // cancellation.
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
     * Copies each session snapshot into the Compose state fields, including its busy flag.
     */
    private fun publish(state: AccessUiState) {
        phase = state.phase
        message = state.message
        busy = state.busy
    }
}
