/*
 * Unit tests for PersonalAccess against a stub server. They cover code activation and its error
 * messages, the pending, active, revoked and expired states returned by pull, and install of full
 * and split profiles. They also cover the fallback when a chosen entrance does not answer, the
 * error text for each exception, and the SeregaAccessSession polling loop. Profile ids are read
 * from the serega_personal_access preferences and the UI choices from serega_ui, so tests read and
 * write those files directly. Each test resets the stub with zero pending time and installs the
 * device key store first.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubkeystore.DeviceKeyStore
import stubserver.StubAdmin
import stubserver.StubServer

@RunWith(AndroidJUnit4::class)
class PersonalAccessTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val access = PersonalAccess(context)
    /**
     * Holds UI choices such as entrance_choice, split_off_confirmed and the stored entrance list.
     */
    private val ui = context.getSharedPreferences("serega_ui", Context.MODE_PRIVATE)
    /**
     * Holds the ids of the installed profiles under profile_primary and profile_primary_split.
     */
    private val saved = context.getSharedPreferences("serega_personal_access", Context.MODE_PRIVATE)

    @Before
    fun server() {
        StubServer.start()
        StubAdmin.reset()
        StubAdmin.setPendingMs(0)
        DeviceKeyStore.install()
    }

    /**
     * Issues a fresh code, asserts that it activates, and returns it.
     */
    private fun activated(): String = StubAdmin.issueCode().also { assertEquals(AccessSubmit.Accepted, access.activate(it)) }

    /**
     * Looks up the profile whose id is stored under key and parses its config file as JSON; the !!
     * throws if no profile has that id.
     */
    private fun config(key: String) =
        JSONObject(File(ProfileManager.get(saved.getLong(key, 0))!!.typed.path).readText())

    /**
     * The first outbound is the one the assertions treat as the proxy.
     */
    private fun JSONObject.proxy() = getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun activationOutcomesAndTheirMessages() {
        // A code that is too short fails the format check.
        assertEquals(AccessSubmit.Failed("Проверьте формат кода."), access.activate("SV-short"))
        val refused = AccessSubmit.Failed("Код недоступен или лимит устройств исчерпан.")
        // A code of the right shape ("SV-" plus 44 characters) that the server does not know gets
        // the refusal message.
        assertEquals(refused, access.activate("SV-" + "x".repeat(44)))
        val code = StubAdmin.issueCode(limit = 1)
        // Another installation takes the code's only slot (limit 1), so this device gets the same
        // refusal.
        val (status, _) = StubAdmin.request("POST", "/access-api/v1/activate", JSONObject().put("code", code).put("installation_id", "other"))
        assertEquals(200, status)
        assertEquals(refused, access.activate(code))
        // Three more refused tries follow the one above; the attempt after them gets the
        // too-many-attempts message.
        repeat(3) { access.activate(code) }
        assertEquals(AccessSubmit.Failed("Слишком много попыток. Повторите позже."), access.activate(code))
        // No code was ever accepted, so pull first asks for one.
        assertEquals(AccessPull.Failed("Сначала введите личный код."), access.pull())
    }

    @Test
    fun interpretActivateAcceptsOnlyMatchingStatusAndState() {
        // Only 202 with pending or 200 with active is accepted, and only when the third argument
        // is true. Any other combination fails with a message that names the status.
        assertEquals(AccessSubmit.Accepted, interpretActivate(202, "pending", true))
        assertEquals(AccessSubmit.Accepted, interpretActivate(200, "active", true))
        assertEquals(AccessSubmit.Failed("Активация не подтверждена. Ответ сервера 200."), interpretActivate(200, "pending", true))
        assertEquals(AccessSubmit.Failed("Активация не подтверждена. Ответ сервера 202."), interpretActivate(202, "pending", false))
    }

    @Test
    fun pullFollowsTheDeviceState() {
        val code = StubAdmin.issueCode()
        // A 60 s pending time keeps the device pending until setState moves it on.
        StubAdmin.setPendingMs(60_000)
        access.activate(code)
        assertEquals(AccessPull.Pending, access.pull())
        StubAdmin.setState("active", code = code)
        assertEquals(AccessPull.Active, access.pull())
        StubAdmin.setState("revoked", code = code)
        assertEquals(AccessPull.Failed("Доступ отозван."), access.pull())
        StubAdmin.setState("expired", code = code)
        assertEquals(AccessPull.Failed("Срок доступа истёк."), access.pull())
    }

    @Test
    fun installWritesFullAndSplitProfilesAndReusesThemOnTheNextInstall() = runBlocking {
        activated()
        assertEquals(AccessPull.Ready, access.install())
        val full = config("profile_primary")
        val split = config("profile_primary_split")
        assertEquals(true, full.proxy().getJSONObject("tls").getJSONObject("reality").getBoolean("enabled"))
        // The full profile has no route rules array; the split one has rules, with a package_name
        // rule at index 1.
        assertNull(full.getJSONObject("route").optJSONArray("rules"))
        val rules = split.getJSONObject("route").getJSONArray("rules")
        assertEquals("ru.example.bank", rules.getJSONObject(1).getJSONArray("package_name").getString(0))
        // After a first install the split profile is the selected one.
        assertEquals(saved.getLong("profile_primary_split", 0), Settings.selectedProfile)
        // The entrances are stored as one newline-joined string in the order shown.
        assertEquals("127.0.0.1\n127.0.0.2\n203.0.113.10\n203.0.113.11\n2001:db8::10\n2001:db8::11", ui.getString("entrances", null))

        // The ids are kept to check that the second install writes into the same two profiles.
        val ids = saved.getLong("profile_primary", 0) to saved.getLong("profile_primary_split", 0)
        StubAdmin.setTransport("ws")
        // With split_off_confirmed true the second install selects the full profile, and
        // entrance_choice fixes the proxy server address.
        ui.edit().putBoolean("split_off_confirmed", true).putString("entrance_choice", "203.0.113.11").commit()
        assertEquals(AccessPull.Ready, access.install())
        assertEquals(ids, saved.getLong("profile_primary", 0) to saved.getLong("profile_primary_split", 0))
        assertEquals(ids.first, Settings.selectedProfile)
        val ws = config("profile_primary").proxy()
        // Switching the stub to ws transport gives an outbound whose transport has path /ws.
        assertEquals("/ws", ws.getJSONObject("transport").getString("path"))
        assertEquals("203.0.113.11", ws.getString("server"))
    }

    @Test
    fun aManualChoiceThatDoesNotAnswerFallsBackToScoring() = runBlocking {
        activated()
        ui.edit().putString("entrance_choice", "127.0.0.2").commit()
        access.install()
        assertNotEquals("127.0.0.2", config("profile_primary").proxy().getString("server"))
    }

    @Test
    fun errorMessagesPerFailure() {
        assertEquals("Не найден сервер доступа. Проверьте интернет и DNS.", seregaAccessErrorMessage(UnknownHostException()))
        assertEquals("Сервер доступа не ответил вовремя.", seregaAccessErrorMessage(SocketTimeoutException()))
        assertEquals("Ошибка защищённого соединения с сервером.", seregaAccessErrorMessage(SSLException("x")))
        assertEquals("свой текст", seregaAccessErrorMessage(ProfileStageException("свой текст")))
        assertEquals("Активация или установка профиля не удалась.", seregaAccessErrorMessage(IllegalStateException()))
        // Cancellation is rethrown instead of being turned into a message, so coroutine
        // cancellation still propagates.
        assertThrows(CancellationException::class.java) { seregaAccessErrorMessage(CancellationException()) }
    }

    @Test
    fun pollEndsOnEachOutcome() = runBlocking {
        // Builds a gateway that returns the queued pulls in order and a fixed install result, runs
        // one refresh, and returns every emitted state. removeFirst throws on an empty queue, so
        // each case supplies at least as many pulls as the session uses.
        fun session(vararg pulls: AccessPull, install: AccessPull = AccessPull.Ready): List<AccessUiState> {
            val states = mutableListOf<AccessUiState>()
            val queue = ArrayDeque(pulls.toList())
            val gateway = object : SeregaAccessGateway {
                override suspend fun submit(code: String) = AccessSubmit.Accepted
                override suspend fun pull() = queue.removeFirst()
                override suspend fun install() = install
            }
            // attempts = 2 caps the number of pulls, and pause = {} removes the wait between them.
            runBlocking { SeregaAccessSession(gateway, attempts = 2, pause = {}).refresh { states += it } }
            return states
        }
        // Two pending results use up both attempts and end on the retry-later message.
        assertEquals("Сервер ещё готовит профиль. Нажмите «Проверить доступ» позже.", session(AccessPull.Pending, AccessPull.Pending).last().message)
        // Pending then Active leads to an install, and the session ends in the Ready phase.
        assertEquals(AccessPhase.Ready, session(AccessPull.Pending, AccessPull.Active).last().phase)
        // An install failure's own text becomes the final message.
        assertEquals("нет", session(AccessPull.Active, install = AccessPull.Failed("нет")).last().message)
        // An install that returns Pending counts as a failure to write the profile.
        assertEquals("Не удалось записать профиль.", session(AccessPull.Active, install = AccessPull.Pending).last().message)
        // A failed pull ends the session with that pull's message.
        assertEquals("отозван", session(AccessPull.Failed("отозван")).last().message)
    }
}
