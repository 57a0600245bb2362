/*
 * Screen state pairing the current access phase with a message and busy flag.
 */
package io.nekohasekai.sfa.compose.screen.tools

data class AccessUiState(
    val phase: AccessPhase,
    val message: String,
    val busy: Boolean
)
