/*
 * Repeats the press callback while held: a 400 ms initial wait, then a call every 80 ms until
 * cancelled.
 */
package io.github.mitano.libghostty.compose

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.repeatOnPress(currentOnPress: State<() -> Unit>) {
    delay(400L)
    while (isActive) {
        // Reads the State on every tick, so a callback swapped mid-hold takes effect immediately.
        currentOnPress.value()
        delay(80L)
    }
}
