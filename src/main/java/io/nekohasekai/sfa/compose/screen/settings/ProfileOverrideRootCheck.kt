/*
 * Gates turning on per-app proxy on root access. Without root, it closes the dialog and shows a
 * toast. With root, it turns the setting on and refreshes per-app proxy on the IO dispatcher. It
 * then either rescans the managed list or requests a service reload.
 */
package io.nekohasekai.sfa.compose.screen.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.compose.base.UiEvent
import io.nekohasekai.sfa.vendor.PackageQueryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkRootAndEnablePerAppProxy(
    notifyApplyChange: (UiEvent.ApplyServiceChange.Mode) -> Unit,
    context: Context,
    showRootDialog: MutableState<Boolean>,
    perAppProxyEnabled: MutableState<Boolean>,
    managedModeEnabled: MutableState<Boolean>,
    scope: CoroutineScope,
    isScanning: MutableState<Boolean>,
) {
    val hasRoot = PackageQueryManager.checkRootAvailable()
    if (!hasRoot) {
        showRootDialog.value = false
        Toast.makeText(context, R.string.root_access_denied, Toast.LENGTH_LONG).show()
        return
    }
    showRootDialog.value = false
    perAppProxyEnabled.value = true
    // The suspend call waits for the refresh to finish before the branch below runs.
    withContext(Dispatchers.IO) {
        refreshPerAppProxy()
    }
    // In managed mode the change callback is passed to the scan, and no reload is requested here.
    if (managedModeEnabled.value) {
        scanAndSaveManagedList(scope, isScanning, context, notifyApplyChange, true)
    } else {
        notifyApplyChange(UiEvent.ApplyServiceChange.Mode.Reload)
    }
}
