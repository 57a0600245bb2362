/*
 * Plain data models for one connection and the process info that may be attached to it.
 */
package io.nekohasekai.sfa.compose.model

data class ProcessInfo(val packageNames: List<String>, val userName: String?)

data class Connection(
    val id: String,
    val destination: String,
    val isActive: Boolean,
    val upload: Long,
    val download: Long,
    val processInfo: ProcessInfo? = null,
)
