package io.nekohasekai.sfa.compose.screen.dashboard

/** Probes every entrance and pairs it with its load from a single fetch. */
internal suspend fun buildEntranceSignals(entrances: List<String>): Map<String, EntranceSignal> {
    // Loads are fetched once. An entrance missing from them gets a null load.
    val loads = fetchLoads()
    // Duplicate entrances collapse into one map key.
    return entrances.associateWith { ip ->
        EntranceSignal(probeEntrance(ip), loads[ip])
    }
}
