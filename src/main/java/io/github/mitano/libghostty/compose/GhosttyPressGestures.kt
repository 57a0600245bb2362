/*
 * Runs press handling for each pointer gesture in turn, with one coroutine scope shared across
 * gestures. Emissions and repeat jobs launched during a gesture run as children of that scope, so
 * they are cancelled when pointer input stops.
 */
package io.github.mitano.libghostty.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.mitano.libghostty.GhosttyTerminalView
import kotlinx.coroutines.coroutineScope

internal suspend fun PointerInputScope.ghosttyPressGestures(
    interactionSource: MutableInteractionSource?,
    currentOnPress: State<() -> Unit>,
    repeatable: Boolean,
    currentView: State<GhosttyTerminalView?>,
) {
    coroutineScope {
        awaitEachGesture {
            // State holders are passed, not their values, so each gesture reads the latest
            // callback and view.
            handlePress(interactionSource, this@coroutineScope, currentOnPress, repeatable, currentView)
        }
    }
}
