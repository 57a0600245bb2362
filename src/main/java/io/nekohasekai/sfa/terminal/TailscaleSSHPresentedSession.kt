/*
 * Immutable description of one SSH session; as a data class, equality compares every field.
 */
package io.nekohasekai.sfa.terminal

data class TailscaleSSHPresentedSession(
    val endpointTag: String,
    val displayName: String,
    val hostname: String,
    val username: String,
    val terminalType: String,
    val hostKeys: List<String>,
)
