/*
 * Declares the suspend calls a session makes to submit codes, install and pull access.
 */
package io.nekohasekai.sfa.compose.screen.tools

interface SeregaAccessGateway {
    suspend fun submit(code: String): AccessSubmit
    suspend fun install(): AccessPull
    suspend fun pull(): AccessPull
}
