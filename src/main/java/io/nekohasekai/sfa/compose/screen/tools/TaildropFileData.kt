/*
 * Immutable value holding a Taildrop file's name, size, sender and modification time.
 */
package io.nekohasekai.sfa.compose.screen.tools

data class TaildropFileData(
    val name: String,
    val size: Long,
    val senderName: String,
    val modifiedAt: Long,
)
