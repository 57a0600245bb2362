package io.nekohasekai.sfa.compose.screen.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Set to ask the dashboard to open its call tab once. */
object SeregaOpenCall {
    var requested by mutableStateOf(false)
}
