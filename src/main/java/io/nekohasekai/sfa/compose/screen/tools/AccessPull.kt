/*
 * Result of pulling or installing access: active, pending, ready, or failed with a message.
 */
package io.nekohasekai.sfa.compose.screen.tools

sealed class AccessPull {
    data object Active : AccessPull()
    data object Pending : AccessPull()
    data object Ready : AccessPull()
    data class Failed(val message: String) : AccessPull()
}
