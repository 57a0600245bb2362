package io.nekohasekai.sfa.compose.screen.settings

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.MutableState
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.compose.base.UiEvent
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun installedPackages(context: Context, userAppsOnly: Boolean): Set<String> =
    context.packageManager.getInstalledApplications(0)
        .filter { !userAppsOnly || it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
        .map { it.packageName }
        .toSet()

/** Turns per-app proxy on and drops saved packages that are no longer installed. */
internal fun refreshPerAppProxy() {
    val installed = installedPackages(Application.application, false)
    Settings.perAppProxyEnabled = true
    Settings.perAppProxyList = Settings.perAppProxyList.filterTo(mutableSetOf()) { it in installed }
}

/** Scans the user's apps into the managed list, then asks for a reload when [applyChange] is set. */
internal fun scanAndSaveManagedList(
    scope: CoroutineScope,
    isScanning: MutableState<Boolean>,
    context: Context,
    notifyApplyChange: (UiEvent.ApplyServiceChange.Mode) -> Unit,
    applyChange: Boolean,
) {
    isScanning.value = true
    scope.launch {
        try {
            val packages = withContext(Dispatchers.IO) { installedPackages(context, true) }
            Settings.perAppProxyList = packages
        } finally {
            isScanning.value = false
        }
        if (applyChange) notifyApplyChange(UiEvent.ApplyServiceChange.Mode.Reload)
    }
}
