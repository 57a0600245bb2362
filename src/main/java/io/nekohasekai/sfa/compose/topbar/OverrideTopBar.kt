/*
 * Lets a screen replace the root Scaffold's top bar. Each OverrideTopBar call adds a bar to the
 * shared LocalTopBars list while it stays in composition, and removes that bar when it leaves.
 */
package io.nekohasekai.sfa.compose.topbar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Defaults to zero padding wherever no value is provided.
 */
val LocalScaffoldPadding = compositionLocalOf { PaddingValues() }

/** Top bars asked for by the screens now shown; the root Scaffold draws the latest. */
val LocalTopBars = compositionLocalOf<SnapshotStateList<@Composable () -> Unit>> { mutableStateListOf() }

@Composable
fun OverrideTopBar(content: @Composable () -> Unit) {
    val bars = LocalTopBars.current
    // Holds the latest content, so recomposing with new content updates the bar without removing
    // it and adding it again.
    val current by rememberUpdatedState(content)
    DisposableEffect(bars) {
        // A fresh lambda for each effect is the list entry, so remove takes off exactly this bar
        // even when another screen's bar looks the same.
        val bar: @Composable () -> Unit = { current() }
        bars.add(bar)
        onDispose { bars.remove(bar) }
    }
}
