/*
 * Ends a press interaction that began with the same Press object, reporting how the pointer
 * gesture finished.
 */
package io.github.mitano.libghostty.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.input.pointer.PointerInputChange

internal suspend fun emitRelease(
    source: MutableInteractionSource,
    up: PointerInputChange?,
    press: PressInteraction.Press,
) {
    // A null up change means the gesture was cancelled, so observers get Cancel instead of
    // Release.
    source.emit(
        if (up != null) PressInteraction.Release(press) else PressInteraction.Cancel(press),
    )
}
