package io.github.mitano.libghostty.compose

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import io.github.mitano.libghostty.GhosttyTerminalView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handlePress(
    interactionSource: MutableInteractionSource?,
    scope: CoroutineScope,
    currentOnPress: State<() -> Unit>,
    repeatable: Boolean,
    currentView: State<GhosttyTerminalView?>,
) {
    val down = awaitFirstDown()
    // Consumed so other pointer handlers do not also act on this down.
    down.consume()
    val press = PressInteraction.Press(down.position)
    if (interactionSource != null) {
        scope.launch { emitPress(interactionSource, press) }
    }
    // onPress fires once right on down, not on release; any repeats follow.
    currentOnPress.value()
    val repeatJob =
        if (repeatable) {
            // While held, keep repeating onPress in a child job of the gesture scope.
            scope.launch { repeatOnPress(currentOnPress) }
        } else {
            null
        }
    // Null when the gesture is cancelled, for example when the pointer leaves the bounds or the up
    // is consumed.
    val up = waitForUpOrCancellation()
    // Stop repeating as soon as the pointer lifts or the gesture is cancelled.
    repeatJob?.cancel()
    if (interactionSource != null) {
        scope.launch { emitRelease(interactionSource, up, press) }
    }
    // Return focus to the current terminal view, read at release time rather
    // than a captured one.
    currentView.value?.requestFocus()
}
