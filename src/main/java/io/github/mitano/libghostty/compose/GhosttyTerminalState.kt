package io.github.mitano.libghostty.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Compose-side state of one terminal; dialogRequest is the dialog the terminal asks to show. */
class GhosttyTerminalState {
    var dialogRequest by mutableStateOf<DialogRequest?>(null)

    sealed class DialogRequest {
        class UnsafePaste(val paste: () -> Unit) : DialogRequest()

        class ClipboardRead(val respond: (Boolean) -> Unit) : DialogRequest()

        class LinkMenu(val url: String, val openLink: () -> Unit, val copyUrl: () -> Unit) : DialogRequest()
    }
}
