/*
 * Exposes the usbip server tags of the selected profile's services as UI state. The flow starts
 * with an empty list and is filled once, on the IO dispatcher, when the view model is created.
 */
package io.nekohasekai.sfa.compose.screen.usbip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.nekohasekai.sfa.compose.screen.tools.selectedProfileTags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

data class USBIPServerData(val serverTag: String)

data class USBIPStatusState(val servers: List<USBIPServerData> = emptyList())

class USBIPStatusViewModel : ViewModel() {
    val uiState: StateFlow<USBIPStatusState> = MutableStateFlow(USBIPStatusState()).also { state ->
        viewModelScope.launch(Dispatchers.IO) {
            // Every tag from selectedProfileTags becomes one USBIPServerData. The value is read
            // once and is not refreshed afterwards.
            state.value = USBIPStatusState(selectedProfileTags("services", "usbip").map(::USBIPServerData))
        }
    }
}
