/*
 * Result of submitting an access code: accepted, or failed with a message.
 */
package io.nekohasekai.sfa.compose.screen.tools

sealed class AccessSubmit {
    data object Accepted : AccessSubmit()
    data class Failed(val message: String) : AccessSubmit()
}
