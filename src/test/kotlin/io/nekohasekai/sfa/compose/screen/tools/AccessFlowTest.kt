/*
 * End-to-end UI test that types an access code into MainActivity and expects the split profile to
 * end up installed and selected. Before each test the stub server starts, its admin state is reset
 * and the device key store is installed. waitForText polls for up to 20 seconds, idling the main
 * looper on each pass so results posted there reach the screen.
 */
package io.nekohasekai.sfa.compose.screen.tools

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.MainActivity
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubkeystore.DeviceKeyStore
import stubserver.StubAdmin
import stubserver.StubServer

@RunWith(AndroidJUnit4::class)
class AccessFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun server() {
        StubServer.start()
        StubAdmin.reset()
        DeviceKeyStore.install()
    }

    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aCodeTypedInTheAccessScreenInstallsAndSelectsTheSplitProfile() {
        val code = StubAdmin.issueCode()
        // The stub is given a 1000 ms pending time; the 20 s wait below leaves room for it.
        StubAdmin.setPendingMs(1_000)
        rule.onNodeWithContentDescription("Активировать").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onNodeWithText("Подключить").performClick()
        waitForText("Личный профиль готов. Основной узел выбран.")
        // The profile selected at the end must carry the expected split profile name.
        assertEquals("SEREGA · Нидерланды · Сплит", ProfileManager.get(Settings.selectedProfile)?.name)
    }
}
