/*
 * Checks the update button in settings against the stub server. The first stub answer, (1, "1.0"),
 * yields the up-to-date note. The second, (2, "1.1"), downloads the package into the cache and
 * starts a VIEW intent for the package installer. check scrolls to the button, clicks it, and
 * waits up to 10 seconds for the given note while idling the main looper.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.StubAdmin
import stubserver.StubServer

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun server() {
        StubServer.start()
        StubAdmin.reset()
    }

    private fun check(note: String) {
        rule.onNodeWithText("Проверить и установить").performScrollTo().performClick()
        rule.waitUntil(10_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            rule.onAllNodesWithText(note).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun checkSaysUpToDateOrDownloadsAndOpensTheInstaller() {
        rule.onNodeWithText("Настройки").performClick()
        StubAdmin.setAppUpdate(1, "1.0")
        check("У вас последняя версия.")
        // The cached file is later checked for exactly this byte count of 300000.
        StubAdmin.setAppUpdate(2, "1.1", size = 300_000)
        check("Открываем установку.")
        // The check's coroutine may resume off the main thread: wait for the installer to be asked.
        rule.waitUntil(5_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent from the queue, so it is read only after the peek
        // has shown one is there.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The 2 in the file name matches the first argument given to setAppUpdate.
        val file = rule.activity.cacheDir.resolve("update/serega-2.apk")
        assertEquals(300_000L, file.length())
    }
}
