/*
 * Robolectric UI tests for the terminal's Compose controls, run inside MainActivity with its
 * content swapped out. The first test drives GhosttyDialogs through a shared GhosttyTerminalState:
 * it sets each DialogRequest, taps one button, and records in done which callbacks ran. The other
 * two tests attach ghosttyPressGestures to a bare box. They hold the main clock still and step it
 * by hand, then count press callbacks and the interactions emitted to a MutableInteractionSource.
 */
package io.github.mitano.libghostty.compose

import androidx.activity.compose.setContent
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.mitano.libghostty.GhosttyTerminalView
import io.github.mitano.libghostty.compose.GhosttyTerminalState.DialogRequest
import io.nekohasekai.sfa.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GhosttyControlsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Puts [content] in place of the app's screen. */
    private fun show(content: @Composable () -> Unit) {
        // setContent on the live activity replaces whatever MainActivity had composed. waitForIdle
        // lets the first composition finish before any node is queried.
        rule.activityRule.scenario.onActivity { it.setContent(content = content) }
        rule.waitForIdle()
    }

    /**
     * JUnit creates a new instance for each test, so state, done and presses start fresh every
     * time.
     */
    private val state = GhosttyTerminalState()
    private val done = mutableListOf<String>()

    /** Shows [request], taps [button] and checks that the request is gone. */
    private fun answer(request: DialogRequest, button: String) {
        // The request is set on the idle UI thread. The check after the click holds for every
        // button, so each choice, Cancel included, must clear the dialog.
        rule.runOnIdle { state.dialogRequest = request }
        rule.onNodeWithText(button).performClick()
        rule.runOnIdle { assertEquals(null, state.dialogRequest) }
    }

    @Test
    fun eachDialogRunsOnlyTheChosenAction() {
        show { GhosttyDialogs(state) }
        // The same request object is shown twice: Cancel must leave done unchanged, and Paste must
        // add exactly one entry.
        val paste = DialogRequest.UnsafePaste { done += "paste" }
        answer(paste, "Cancel")
        answer(paste, "Paste")
        // ClipboardRead passes the answer as a Boolean, so Allow records "read true" and Deny
        // records "read false".
        val read = DialogRequest.ClipboardRead { done += "read $it" }
        answer(read, "Allow")
        answer(read, "Deny")
        // LinkMenu takes the URL, then the open callback, then the copy callback. Cancel records
        // nothing, and the open button records "open".
        val link = DialogRequest.LinkMenu("https://example.org/x", { done += "open" }, { done += "copy" })
        answer(link, "Cancel")
        answer(link, "Открыть ссылку")
        // Shown a third time directly, so the URL text can be checked before Copy URL closes the
        // dialog.
        rule.runOnIdle { state.dialogRequest = link }
        rule.onNodeWithText("https://example.org/x").assertExists()
        answer(link, "Copy URL")
        // Five entries in tap order. A callback that fired on Cancel, or fired twice, would change
        // this list.
        assertEquals(listOf("paste", "read true", "read false", "open", "copy"), done)
    }

    private val interactions = mutableListOf<Interaction>()
    private var presses = 0

    private fun key() {
        val source = MutableInteractionSource()
        show {
            // Both values are wrapped in State objects, the form this call passes to the gesture
            // function. The view is null.
            val onPress = rememberUpdatedState<() -> Unit> { presses++ }
            val view = rememberUpdatedState<GhosttyTerminalView?>(null)
            // Collects every interaction the gesture emits, so the tests can check the order of
            // press, release and cancel.
            LaunchedEffect(Unit) { source.interactions.collect { interactions += it } }
            Box(Modifier.size(40.dp).testTag("key").pointerInput(Unit) { ghosttyPressGestures(source, onPress, true, view) })
        }
        // With autoAdvance off, time moves only through advance(), so the repeat schedule can be
        // measured in exact milliseconds.
        rule.mainClock.autoAdvance = false
        // The touch-down at the box centre counts as the first press right away.
        rule.onNodeWithTag("key").performTouchInput { down(center) }
    }

    private fun advance(ms: Long, expected: Int) {
        // ignoreFrameDuration moves the clock by exactly ms instead of rounding up to whole
        // frames.
        rule.mainClock.advanceTimeBy(ms, ignoreFrameDuration = true)
        rule.runOnIdle { assertEquals(expected, presses) }
    }

    @Test
    fun aHeldKeyRepeatsAfter400msThenEvery80msUntilReleased() {
        key()
        // Timeline from the down: one press before 400 ms, the first repeat at 400, still none at
        // 479, and the next at 480 = 400 + 80.
        advance(399, 1)
        advance(1, 2)
        advance(79, 2)
        advance(1, 3)
        rule.onNodeWithTag("key").performTouchInput { up() }
        // After the up, another 500 ms, more than six repeat periods, adds no press.
        advance(500, 3)
        assertEquals(listOf(PressInteraction.Press::class, PressInteraction.Release::class), interactions.map { it::class })
    }

    @Test
    fun leavingTheKeyCancelsThePressAndTheRepeat() {
        key()
        // Moving the pointer far outside the 40 dp box ends the press without a release.
        rule.onNodeWithTag("key").performTouchInput { moveTo(Offset(-100f, -100f)) }
        // Only the first press is counted, because the 400 ms repeat never fires.
        advance(500, 1)
        assertEquals(listOf(PressInteraction.Press::class, PressInteraction.Cancel::class), interactions.map { it::class })
    }
}
