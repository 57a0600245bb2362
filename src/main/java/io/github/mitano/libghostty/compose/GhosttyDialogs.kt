/*
 * Shows a Material 3 alert dialog for whichever request the terminal state currently holds, and
 * nothing when it holds none. The single composable reads the request once, picks a dialog by its
 * subtype, and wires every button and dismissal back to the state. Each handler first sets the
 * state's field to null and then calls the request's own callback or answer. The first two dialogs
 * use fixed English text. The link menu takes its entry labels from string resources.
 */
package io.github.mitano.libghostty.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.mitano.libghostty.R

/**
 * Renders the dialog currently requested through [GhosttyTerminalState.dialogRequest].
 * Every action clears the request before running its callback.
 *
 * Three flows:
 *  - [GhosttyTerminalState.DialogRequest.UnsafePaste]: confirm runs the
 *    request's paste action, cancel only dismisses.
 *  - [GhosttyTerminalState.DialogRequest.ClipboardRead]: answers the request
 *    with `true` on allow and with `false` on deny or dismiss.
 *  - [GhosttyTerminalState.DialogRequest.LinkMenu]: shows the URL with
 *    entries to open it or copy it.
 */
@Composable
fun GhosttyDialogs(state: GhosttyTerminalState) {
    // Copying the property into a local val lets the subtype checks below smart cast, which Kotlin
    // does not allow on a mutable property of another object. The lambdas also keep this captured
    // request, so they can still call it after the field is set to null.
    val current = state.dialogRequest
    when (current) {
        // No pending request, so nothing is composed.
        null -> Unit
        is GhosttyTerminalState.DialogRequest.UnsafePaste -> AlertDialog(
            onDismissRequest = { state.dialogRequest = null },
            confirmButton = {
                TextButton(onClick = {
                    state.dialogRequest = null
                    current.paste()
                }) { Text("Paste") }
            },
            dismissButton = {
                TextButton(onClick = { state.dialogRequest = null }) { Text("Cancel") }
            },
            title = { Text("Paste potentially unsafe text?") },
            text = { Text("The clipboard contents may be unsafe to paste.") },
        )

        is GhosttyTerminalState.DialogRequest.ClipboardRead -> AlertDialog(
            onDismissRequest = {
                state.dialogRequest = null
                current.respond(false)
            },
            confirmButton = {
                TextButton(onClick = {
                    state.dialogRequest = null
                    current.respond(true)
                }) { Text("Allow") }
            },
            dismissButton = {
                TextButton(onClick = {
                    state.dialogRequest = null
                    current.respond(false)
                }) { Text("Deny") }
            },
            title = { Text("Allow application to read clipboard?") },
            text = { Text("The terminal application is requesting clipboard contents.") },
        )

        is GhosttyTerminalState.DialogRequest.LinkMenu -> AlertDialog(
            onDismissRequest = { state.dialogRequest = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { state.dialogRequest = null }) { Text("Cancel") }
            },
            title = { Text(current.url) },
            text = {
                Column {
                    // The link menu's confirmButton slot is empty, so these two full-width rows
                    // are its actions. Padding comes after clickable, so the 12 dp above and below
                    // each label is part of the tappable area.
                    Text(
                        stringResource(R.string.ghostty_open_link),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                state.dialogRequest = null
                                // Uses the captured request, which is unaffected by the field
                                // having just been cleared.
                                current.openLink()
                            }
                            .padding(vertical = 12.dp),
                    )
                    // This label comes from the platform's own android.R strings, while the open
                    // entry uses this library's R resources.
                    Text(
                        stringResource(android.R.string.copyUrl),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                state.dialogRequest = null
                                // Copies the URL shown in the title; the dialog is already gone by
                                // this point.
                                current.copyUrl()
                            }
                            .padding(vertical = 12.dp),
                    )
                }
            },
        )
    }
}
