/*
 * Sealed UI events; the only one asks for a service change, and Reload is its sole mode.
 */
package io.nekohasekai.sfa.compose.base

sealed class UiEvent {
    data class ApplyServiceChange(val mode: Mode) : UiEvent() {
        enum class Mode { Reload }
    }
}
