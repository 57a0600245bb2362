package io.nekohasekai.sfa.vendor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PackageQueryManager {
    /** The `su` that is run; tests point it at a script of their own. */
    internal var su = "su"

    /** True when `su` runs and reports uid 0. */
    suspend fun checkRootAvailable(): Boolean = withContext(Dispatchers.IO) {
        try {
            val process = ProcessBuilder(su, "-c", "id").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor() == 0 && output.contains("uid=0")
        } catch (_: Exception) {
            false
        }
    }
}
