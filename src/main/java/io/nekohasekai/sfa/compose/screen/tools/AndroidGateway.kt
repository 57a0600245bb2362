/*
 * Implements SeregaAccessGateway by forwarding submit (as activate), pull and install to
 * PersonalAccess. Each call is moved onto the IO dispatcher.
 */
package io.nekohasekai.sfa.compose.screen.tools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidGateway(private val access: PersonalAccess) : SeregaAccessGateway {
    override suspend fun submit(code: String): AccessSubmit = withContext(Dispatchers.IO) { access.activate(code) }
    override suspend fun pull(): AccessPull = withContext(Dispatchers.IO) { access.pull() }
    override suspend fun install(): AccessPull = withContext(Dispatchers.IO) { access.install() }
}
