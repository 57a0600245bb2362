package io.nekohasekai.sfa.compose.screen.dashboard

/** First entrance that answers a probe, or the default one if none does. */
internal suspend fun findReplacementEntrance(): String {
    // Equals the first candidate, so an all-failed probe still returns that entrance.
    val fallback = "203.0.113.1"
    // Probes run one at a time and stop at the first non-null answer.
    val chosen = listOf("203.0.113.1", "203.0.113.2").firstOrNull { probeEntrance(it) != null }
    return chosen ?: fallback
}
