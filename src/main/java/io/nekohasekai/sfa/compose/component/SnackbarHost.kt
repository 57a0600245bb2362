/*
 * Wraps the Material3 snackbar host, passing the state and modifier through and showing each
 * message as a default Snackbar.
 */
package io.nekohasekai.sfa.compose.component

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SnackbarHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    // The name is fully qualified because an unqualified call would resolve to this same function
    // and recurse.
    androidx.compose.material3.SnackbarHost(
        hostState = hostState,
        modifier = modifier,
        snackbar = { data -> Snackbar(snackbarData = data) },
    )
}
