package io.nekohasekai.sfa.compose.screen.dashboard

import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.compose.screen.tools.PersonalAccess
import io.nekohasekai.sfa.compose.screen.tools.tcpConnectMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connections per entrance as the access server reports them. */
internal suspend fun fetchLoads(): Map<String, Int> =
    withContext(Dispatchers.IO) { PersonalAccess(Application.application).connectionCounts() }

/** TCP connect time to the entrance's port 443, or null when it does not answer. */
internal suspend fun probeEntrance(ip: String): Long? = withContext(Dispatchers.IO) { tcpConnectMs(ip, 443) }
