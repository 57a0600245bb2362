package io.nekohasekai.sfa.compose.screen.tools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * probeBatch returns one Result per target in input order, since awaitAll keeps the deferreds'
 * order; a failing probe cancels its siblings through coroutineScope.
 */
internal data class SiteTarget(val group: String, val name: String, val url: String)

internal suspend fun measureLatency(): Result = SpeedProbe.latency()

internal suspend fun measureDownload(): Result = SpeedProbe.download()

internal suspend fun measureUpload(): Result = SpeedProbe.upload()

internal suspend fun measureVideo(): Result = SpeedProbe.video()

internal suspend fun probeSite(target: SiteTarget): Result =
    SpeedProbe.site(target)

internal suspend fun isProxyReady(): Boolean = SpeedProbe.proxyAvailable()

// Probes every site of the batch in parallel on the IO dispatcher.
private suspend fun probeBatch(batch: List<SiteTarget>): List<Result> =
    coroutineScope { batch.map { target -> async(Dispatchers.IO) { probeSite(target) } }.awaitAll() }
