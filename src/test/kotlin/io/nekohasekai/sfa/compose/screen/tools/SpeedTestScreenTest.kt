/*
 * Drives the speed-test screen end to end under Robolectric. The test issues and installs personal
 * access through the stub admin, then opens Tools, then the speed test, then the channel suite
 * before the core runs, and expects the missing-inbound message. It then starts the core and
 * checks on a raw socket that port 20808 refuses a CONNECT without credentials. Finally it runs
 * the suite to its three results and stops a second run partway through. waitForText pumps the
 * main looper because results arrive from background work.
 */
package io.nekohasekai.sfa.compose.screen.tools

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.MainActivity
import io.nekohasekai.sfa.bg.BoxController
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubkeystore.DeviceKeyStore
import stubserver.StubAdmin
import stubserver.StubServer

@RunWith(AndroidJUnit4::class)
class SpeedTestScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopCore() = runBlocking { BoxController.stop() }

    /**
     * Polls for up to 30 s. Each poll idles the main looper for 200 ms so that work posted to the
     * main thread runs before the semantics tree is checked.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun channelSuiteRunsThroughTheCoreAndStops() {
        StubServer.start()
        StubAdmin.reset()
        StubAdmin.setPendingMs(0)
        DeviceKeyStore.install()
        val access = PersonalAccess(ApplicationProvider.getApplicationContext())
        access.activate(StubAdmin.issueCode())
        // Access must reach Ready before the screen is used; the assertion stops the test here
        // otherwise.
        assertEquals(AccessPull.Ready, runBlocking { access.install() })
        rule.onNodeWithContentDescription("Инструменты").performClick()
        rule.onNodeWithText("СПИДТЕСТ").performClick()
        rule.onNodeWithText("Канал").performClick()
        // This first run happens while the core is still stopped.
        waitForText("Нет локального входа диагностики", substring = true)
        runBlocking { BoxController.start() }
        // Another app on the device, without the password, is refused by the diagnostics inbound.
        Socket("127.0.0.1", 20808).use {
            it.getOutputStream().write("CONNECT diagnostics.example:443 HTTP/1.1\r\n\r\n".toByteArray())
            // An inbound with users answers 407 when credentials are missing, and the status line
            // comes first, so readLine sees exactly that line.
            assertEquals("HTTP/1.1 407 Proxy Authentication Required", it.getInputStream().bufferedReader().readLine())
        }
        rule.onNodeWithText("Канал").performClick()
        waitForText("Готово. Проверено: 3")
        rule.onNodeWithText("100%").assertIsDisplayed()
        rule.onNodeWithText("↓ ", substring = true).assertIsDisplayed()
        // The three results: latency, download and upload.
        rule.onNodeWithText("доступен · ", substring = true).performScrollTo().assertIsDisplayed()
        // Download and upload show this status; latency shows the available status checked just
        // above.
        assertEquals(2, rule.onAllNodesWithText("измерено · ", substring = true).fetchSemanticsNodes().size)
        // The spinner animates while a run lasts, so frames are stepped by hand to catch it running.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Проверить всё").performClick()
        // One frame lets the click take effect so that the stop button is present while the run is
        // still going.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Остановить").performScrollTo().performClick()
        rule.mainClock.autoAdvance = true
        waitForText("Проверка остановлена.")
    }
}
