/*
 * UI tests for the terminal settings screen opened from MainActivity. They cover theme picking,
 * the custom-theme switch, the custom config editor with its debounced save, a failed import, and
 * the font options with their size bounds. open seeds Settings before clicking the entry, so each
 * screen starts from known values. back goes through the activity's OnBackPressedDispatcher.
 * editor reaches the config editor as an Android EditText through the window's decor view, not
 * through Compose semantics.
 */
package io.nekohasekai.sfa.compose.screen.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.MainActivity
import io.nekohasekai.sfa.database.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TailscaleTerminalSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Settings are written before the click so the screen reads these values when it is composed.
     */
    private fun open(light: String = "Alabaster", followFont: Boolean = true, size: Int = 14) {
        Settings.tailscaleSSHLightTheme = light
        Settings.tailscaleSSHFontFollowTheme = followFont
        Settings.tailscaleSSHFontSize = size
        rule.onNodeWithContentDescription("Терминал").performClick()
    }

    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun pickedThemeShowsOnReturn() {
        open()
        // Tapping the current theme name opens the list; picking another one stores it, and the
        // row then shows the new name.
        rule.onNodeWithText("Alabaster").performClick()
        rule.onNodeWithText("Dracula").performClick()
        rule.onNodeWithText("Dracula").assertIsDisplayed()
        assertEquals("Dracula", Settings.tailscaleSSHLightTheme)
    }

    @Test
    fun customSwitchStoresEmptyThenTheShownName() {
        open(light = "Nord")
        // Index 0 takes the first node with that text. Turning custom on stores an empty light
        // theme name and shows the editor entry. Turning it off again restores the name shown
        // before, here Nord.
        rule.onAllNodesWithText("Своя тема")[0].performClick()
        assertEquals("", Settings.tailscaleSSHLightTheme)
        rule.onNodeWithText("Изменить свою тему").assertIsDisplayed()
        rule.onAllNodesWithText("Своя тема")[0].performClick()
        assertEquals("Nord", Settings.tailscaleSSHLightTheme)
    }

    @Test
    fun editorSavesAfterTheDebounceAndShowsItAgain() {
        open(light = "")
        // Set after open but before the editor opens, so the editor starts empty.
        Settings.tailscaleSSHLightConfig = ""
        rule.onNodeWithText("Изменить свою тему").performClick()
        rule.waitForIdle()
        rule.runOnUiThread { editor().append("font-size = 13") }
        // Advancing the Compose clock by 350 ms lets the debounced save run before the screen is
        // left.
        rule.mainClock.advanceTimeBy(350)
        back()
        rule.waitForIdle()
        assertEquals("font-size = 13", Settings.tailscaleSSHLightConfig)
        rule.onNodeWithText("Изменить свою тему").performClick()
        rule.waitForIdle()
        // Reopening the editor shows the stored text.
        assertEquals("font-size = 13", editor().text.toString())
        // An edit still inside the debounce is kept when the screen goes, here with the activity.
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { editor().append("\ntheme = Nord") }
        rule.activityRule.scenario.recreate()
        assertEquals("font-size = 13\ntheme = Nord", Settings.tailscaleSSHLightConfig)
    }

    @Test
    fun importOfAFileThatCannotBeReadLeavesTheEditorAsItWas() {
        open(light = "")
        Settings.tailscaleSSHLightConfig = "font-size = 13"
        rule.onNodeWithText("Изменить свою тему").performClick()
        // The icon with an empty content description is clicked to reach the import entry.
        rule.onNodeWithContentDescription("").performClick()
        rule.onNodeWithText("Импорт из файла").performClick()
        val activity = shadowOf(rule.activity)
        // Answers the recorded request with RESULT_OK and a URI for a file that does not exist, so
        // reading it fails.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/missing.conf"))))
        rule.waitForIdle()
        // After the failed read the editor still holds the text it had before.
        assertEquals("font-size = 13", editor().text.toString())
    }

    @Test
    fun fontFollowFontAndSizeBounds() {
        // Size 9 is one step above the lower bound: two decrements give 9 → 8 → 8, so the second
        // one is clamped.
        open(size = 9)
        // Clicking the follow-theme row clears that setting.
        rule.onNodeWithText("Как в теме").performScrollTo().performClick()
        assertEquals(false, Settings.tailscaleSSHFontFollowTheme)
        rule.onNodeWithText("Шрифт").performScrollTo().performClick()
        rule.onNodeWithText("monospace").performClick()
        rule.onNodeWithText("monospace").performScrollTo().assertIsDisplayed()
        val size = rule.onNodeWithText("Размер шрифта").performScrollTo()
        // Child 0 of the size row acts as decrement and child 1 as increment.
        repeat(2) { size.onChildren()[0].performClick() }
        size.assert(hasText("8"))
        assertEquals(8, Settings.tailscaleSSHFontSize)
        // From 8, twenty-five increments would reach 33; the value stops at 32.
        repeat(25) { size.onChildren()[1].performClick() }
        size.assert(hasText("32"))
        assertEquals(32, Settings.tailscaleSSHFontSize)
    }

    /**
     * single() throws unless exactly one focusable EditText is in the window.
     */
    private fun editor() = rule.activity.window.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single()
}
