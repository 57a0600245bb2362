/*
 * Emits the press interaction into the source; the gesture handler launches it in its own
 * coroutine.
 */
package io.github.mitano.libghostty.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun emitPress(
    source: MutableInteractionSource,
    press: PressInteraction.Press,
) {
    source.emit(press)
}
