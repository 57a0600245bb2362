/*
 * Checks that DashboardViewModel.updateProfile downloads a remote profile from a local HttpServer,
 * writes it over the profile file, sets lastUpdated and replaces the running
 * BoxController.service. It also checks that a body that does not parse leaves the file as it was
 * and emits an error. The server answers every path with whatever `served` holds when the request
 * arrives, so the test swaps the body between updates. update launches the call in the model's
 * viewModelScope and pumps the Robolectric main looper until the job finishes.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sfa.bg.BoxController
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.selectLocalProfile
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class UpdateProfileTest {
    private var served = ""
    /**
     * Port 0 lets the OS pick a free port, and the remote URL reads it back from
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A response length of 0 in sendResponseHeaders means a chunked body of any length. served
        // is read on each request, not when the server is created.
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(served.toByteArray()) } }
        start()
    }

    @After
    fun stop() {
        server.stop(0)
        // Stops the service the test started, so the next test begins with none running.
        runBlocking { BoxController.stop() }
    }

    private fun update(model: DashboardViewModel, id: Long) {
        val job = model.viewModelScope.launch { model.updateProfile(ProfileManager.get(id)!!) }
        // Continuations dispatched to the main looper run only when Robolectric idles it. This
        // loop advances the looper in 100 ms steps until the job completes; without it the update
        // would never finish.
        while (!job.isCompleted) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    @Test
    fun aRemoteProfileIsDownloadedCheckedWrittenAndReappliedOrReportsTheFailure() {
        // The number 20813 given here is later searched for and replaced in the written file, so
        // the served body differs from the current file in exactly that spot.
        val profile = selectLocalProfile("Подписка", 20813)
        profile.typed.type = TypedProfile.Type.Remote
        profile.typed.remoteURL = "http://127.0.0.1:${server.address.port}/config"
        ProfileManager.update(profile)
        runBlocking { BoxController.start() }
        val running = BoxController.service
        val model = DashboardViewModel()
        // served is the current file with 20813 replaced by 20814, so a successful update is
        // visible as a changed file.
        served = File(profile.typed.path).readText().replace("20813", "20814")
        update(model, profile.id)
        assertEquals(served, File(profile.typed.path).readText())
        assertTrue(ProfileManager.get(profile.id)!!.typed.lastUpdated.time > 0)
        // Reapplying the profile yields a different service object from the one captured before
        // the update.
        assertNotSame(running, BoxController.service)
        // Both the updating id and the success flag are cleared once the update ends.
        assertEquals(null to null, model.uiState.value.let { it.updatingProfileId to it.updateSuccess })

        // This body fails to parse as JSON, so the file must keep the 20814 written by the first
        // update.
        served = "{not json"
        update(model, profile.id)
        // first() suspends until the model emits an error, then takes that one message.
        assertTrue(runBlocking { model.errors.first() }.startsWith("Failed to update profile: "))
        assertTrue(File(profile.typed.path).readText().contains("20814"))
    }
}
