/*
 * Robolectric tests of the dashboard that run the real core through BoxController and find UI
 * elements by their Russian labels. Each test sets up state by writing preference files and
 * creating profiles with selectLocalProfile, then recreates or drives the activity. stopCore runs
 * after every test, so the next one begins with the core stopped. The last two tests check single
 * pieces directly: SeregaBrandHero and seregaAppTraffic.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.MainActivity
import io.nekohasekai.sfa.bg.BoxController
import io.nekohasekai.sfa.compose.model.Connection
import io.nekohasekai.sfa.compose.model.ProcessInfo
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.selectLocalProfile
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

@RunWith(AndroidJUnit4::class)
class DashboardTabsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the application context on each use. This file holds the flags and choices the
     * tests write and assert.
     */
    private val ui get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("serega_ui", Context.MODE_PRIVATE)

    @After
    fun stopCore() = runBlocking { BoxController.stop() }

    /** Waits while the main looper's clock runs, so the core's once-a-second readings come in. */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        // Idling the main looper runs work posted to it, which advancing the Compose clock alone
        // would not do.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun homeConnectsShowsTrafficAndAsksBeforeDisconnecting() {
        selectLocalProfile("Мой профиль")
        // commit writes synchronously, so the flag is on disk before the activity is recreated.
        ui.edit().putBoolean("confirm_disconnect", true).commit()
        // Recreated after the writes, so the screen is built again with the selected profile and
        // the flag in place.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("Подключить").performClick()
        waitForText("Подключено")
        // A tunnel through the core's mixed inbound to a local echo server stays open while the
        // sheet is read.
        val target = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        // Echo server: it accepts one connection and copies every byte back until the client
        // closes.
        thread { target.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        Socket().use { client ->
            client.connect(InetSocketAddress("127.0.0.1", 20808))
            // An HTTP CONNECT asks the mixed inbound to open a tunnel to the echo port. The
            // 64-byte read takes in the proxy's reply before any data is sent.
            client.getOutputStream().write("CONNECT 127.0.0.1:${target.localPort} HTTP/1.1\r\n\r\n".toByteArray())
            client.getInputStream().read(ByteArray(64))
            // 4096 bytes go out and come back through the tunnel, so a one-second reading shows
            // 4096 / 1024 = 4.0 KB/s.
            client.getOutputStream().write(ByteArray(4096))
            waitForText("4.0 KB/s")
            // The socket is still open, so the sheet opened from ПРИЁМ lists exactly one live
            // connection.
            rule.onNodeWithText("ПРИЁМ").performClick()
            waitForText("1 соед.")
            rule.onNodeWithText("Система").assertIsDisplayed()
        }
        target.close()
        // Recreated again, so the disconnect path runs on a freshly built screen while the core is
        // still running.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("Отключить").performClick()
        // The dialog is expected here because confirm_disconnect was set true above.
        rule.onNodeWithText("Отключить VPN?").assertIsDisplayed()
        rule.onNodeWithText("Отключить").performClick()
        waitForText("Готово к подключению")
        assertEquals(Status.Stopped, BoxController.status.value)
    }

    @Test
    fun splitOffAsksFirstThenSelectsAndAppliesTheFullProfile() {
        // Distinct ports give each profile its own config file. split is created last, so it ends
        // up selected.
        val full = selectLocalProfile("SEREGA · Нидерланды", 20811)
        val split = selectLocalProfile("SEREGA · Нидерланды · Сплит", 20812)
        // Records full as the primary profile and split as its split variant, by profile id.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("serega_personal_access", Context.MODE_PRIVATE)
            .edit().putLong("profile_primary", full.id).putLong("profile_primary_split", split.id).commit()
        // The core is running before the toggle is touched, so turning split off has to restart
        // it.
        runBlocking { BoxController.start() }
        // Kept so the restart can be detected by identity below.
        val running = BoxController.service
        // useUnmergedTree finds the text even when its semantics are merged into a parent node.
        rule.onNodeWithText("Сплит-туннель", useUnmergedTree = true).performClick()
        // The toggle is on because the split profile is selected. Tapping it asks for confirmation
        // first.
        rule.onNode(isToggleable()).assertIsOn().performClick()
        rule.onNodeWithText("Выключить").performClick()
        rule.onNode(isToggleable()).assertIsOff()
        // The confirmation is remembered, and the full profile becomes the selected one.
        assertEquals(true, ui.getBoolean("split_off_confirmed", false))
        assertEquals(full.id, Settings.selectedProfile)
        // Waits for a new service object that has reached Started, meaning the core restarted with
        // the full profile.
        rule.waitUntil(10_000) { BoxController.service !== running && BoxController.status.value == Status.Started }
        // Turning split back on takes effect at once, with no dialog, and selects split again.
        rule.onNode(isToggleable()).performClick()
        rule.onNode(isToggleable()).assertIsOn()
        assertEquals(split.id, Settings.selectedProfile)
    }

    @Test
    fun locationsReplaceAChoiceThatStopsAnsweringAndStoreAuto() {
        StubServer.start()
        // Entrances are separated by newlines. The stored choice, the second loopback entry, is
        // expected not to answer.
        ui.edit().putString("entrances", "127.0.0.1\n127.0.0.2").putString("entrance_choice", "127.0.0.2").commit()
        rule.onNodeWithText("Локации").performClick()
        // The screen falls back to the stub server's node and says so.
        waitForText("Узел 127.0.0.2 не отвечает, выбран 203.0.113.1.")
        rule.onNodeWithText("не отвечает").assertIsDisplayed()
        // The fallback is written back as the stored choice.
        assertEquals("203.0.113.1", ui.getString("entrance_choice", null))
        // A choice outside the list is probed itself: one that fails is replaced, one that answers stays.
        ui.edit().putString("entrance_choice", "127.0.0.3").commit()
        // Leaving and reopening Локации runs the probe again for the new choice.
        rule.onNodeWithText("Главная").performClick()
        rule.onNodeWithText("Локации").performClick()
        waitForText("Узел 127.0.0.3 не отвечает, выбран 203.0.113.1.")
        rule.onNodeWithText("Главная").performClick()
        rule.onNodeWithText("Локации").performClick()
        waitForText("не отвечает")
        // Ten rounds of 200 ms looper time and 100 ms real time give pending probes time to finish
        // before the negative checks.
        repeat(10) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(100) }
        // On this third visit the stored choice is the fallback, which answers, so no replacement
        // message is shown and the choice stays the same.
        assertEquals(0, rule.onAllNodesWithText("Узел", substring = true).fetchSemanticsNodes().size)
        assertEquals("203.0.113.1", ui.getString("entrance_choice", null))
        // Choosing automatic stores the literal "auto" instead of an address.
        rule.onNodeWithText("Автоматически").performClick()
        assertEquals("auto", ui.getString("entrance_choice", null))
    }

    @Test
    fun heroLabelsAndTapFollowTheStatus() {
        var taps = ""
        // Held in snapshot state, so each assignment in the loop recomposes the hero.
        var status by mutableStateOf(Status.Stopped)
        var profile by mutableStateOf<String?>(null)
        rule.activity.setContent {
            SeregaBrandHero(status, profile, onToggleVpn = { taps += "toggle " }, onNeedAccess = { taps += "access " })
        }
        // The connected and busy states animate without end: frames are stepped by hand.
        rule.mainClock.autoAdvance = false
        // Each row gives a status, a profile name, and the expected headline text and button
        // description for that pair.
        listOf(
            Triple(Status.Stopped, null, "Личный доступ не активирован" to "Активировать"),
            Triple(Status.Stopped, "P", "Готово к подключению" to "Подключить"),
            Triple(Status.Starting, "P", "Подключаемся…" to "Подключение"),
            Triple(Status.Started, "P", "Подключено" to "Отключить"),
            Triple(Status.Stopping, "P", "Отключаем VPN…" to "Отключение"),
        ).forEach { (next, name, labels) ->
            status = next
            profile = name
            // Frames are advanced one at a time until the new headline appears.
            rule.waitUntil(5_000) {
                rule.mainClock.advanceTimeByFrame()
                rule.onAllNodesWithText(labels.first).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithContentDescription(labels.second).performClick()
        }
        // Trace of the rows: with no profile the tap calls onNeedAccess; the Stopped and Started
        // taps call onToggleVpn; the Starting and Stopping taps record nothing.
        assertEquals("access toggle toggle ", taps)
    }

    @Test
    fun appTrafficGroupsActiveConnectionsByAppAndSortsByTotal() {
        // The id joins the package and the byte count, so every connection is distinct. A null
        // package gives an empty package list.
        fun conn(pkg: String?, user: String?, down: Long, active: Boolean = true) =
            Connection("$pkg$down", "x:443", active, 1, down, ProcessInfo(listOfNotNull(pkg), user))
        val apps = seregaAppTraffic(
            listOf(
                conn("a.app", null, 100), conn(null, "media", 50), conn("b.app", null, 400),
                conn("a.app", null, 300), conn("", "", 5), conn("b.app", null, 1000, active = false),
            ),
        )
        // The inactive 1000 is left out. a.app has 100 + 300 = 400, b.app has 400, media has 50,
        // and the blank package and user are grouped as system with 5.
        assertEquals(listOf("a.app", "b.app", "media", "system"), apps.map { it.key })
        // The a.app entry carries key and package a.app, a total of 400, and 2 in each of the last
        // two fields.
        assertEquals(AppTraffic("a.app", "a.app", 400, 2, 2), apps[0])
        // The system group has no package name.
        assertEquals(null, apps[3].packageName)
    }
}
