/*
 * Serializes starting, stopping and reloading the core behind one mutex and publishes the
 * lifecycle as a StateFlow: Stopped, then Starting, then Started on the way up, and Started, then
 * Stopping, then Stopped on the way down. The public suspend functions take the lock and delegate
 * to the Locked variants. Those variants run on the IO dispatcher and check the status first, so a
 * start while not Stopped, or a stop while not Started, returns without doing anything.
 */
package io.nekohasekai.sfa.bg

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Runs the selected profile in the core and reports its Status. */
object BoxController {
    private val mutableStatus = MutableStateFlow(Status.Stopped)
    val status: StateFlow<Status> = mutableStatus.asStateFlow()
    private val lock = Mutex()

    /**
     * The field is volatile because pollers such as ConnectionsViewModel read it from other
     * threads without taking the lock.
     */
    @Volatile
    var service: BoxService? = null
        private set

    suspend fun start() = lock.withLock { startLocked() }

    suspend fun stop() = lock.withLock { stopLocked() }

    /** Restarts the core with the selected profile if it is running. */
    suspend fun reload() = lock.withLock {
        if (mutableStatus.value == Status.Started) {
            stopLocked()
            // The Locked variants are called directly because Mutex is not reentrant. Calling
            // start() here while the lock is held would suspend forever.
            startLocked()
        }
    }

    private suspend fun startLocked() = withContext(Dispatchers.IO) {
        if (mutableStatus.value != Status.Stopped) return@withContext
        mutableStatus.value = Status.Starting
        // On any failure (no selected profile, an unreadable file, or a core start error) the
        // partly built service is closed and the status goes back to Stopped before the exception
        // is rethrown to the caller.
        try {
            val profile = ProfileManager.get(Settings.selectedProfile) ?: error("Профиль не выбран.")
            service = Libbox.newService(File(profile.typed.path).readText()).also { it.start() }
            mutableStatus.value = Status.Started
        } catch (error: Exception) {
            service?.close()
            service = null
            mutableStatus.value = Status.Stopped
            throw error
        }
    }

    private suspend fun stopLocked() = withContext(Dispatchers.IO) {
        if (mutableStatus.value != Status.Started) return@withContext
        mutableStatus.value = Status.Stopping
        service?.close()
        service = null
        mutableStatus.value = Status.Stopped
    }
}
