/*
 * Hosts the main dashboard. It adds its own top bar with tools and terminal actions, then draws an
 * inner Scaffold whose bottom navigation bar switches between five pages. The selected page
 * survives configuration changes through rememberSaveable. The outer Scaffold's padding is split:
 * its bottom part goes on the inner Scaffold's modifier, and its top part is combined with the
 * inner bottom padding and provided again through LocalScaffoldPadding, so each tab insets itself
 * below the bar and above the navigation bar.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import io.nekohasekai.sfa.compose.component.SnackbarHost
import io.nekohasekai.sfa.compose.screen.tools.SeregaCallScreen
import io.nekohasekai.sfa.compose.screen.tools.SeregaOpenCall
import io.nekohasekai.sfa.compose.screen.tools.SeregaSettingsScreen
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(navController: NavController, viewModel: DashboardViewModel = viewModel()) {
    var page by rememberSaveable { mutableStateOf(Page.Home) }
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on the flag's current value, so it runs again when this composable
    // recomposes with a different value. A true flag switches to the call page, and the flag is
    // reset so a later run does not switch again.
    LaunchedEffect(SeregaOpenCall.requested) {
        if (SeregaOpenCall.requested) {
            page = Page.Call
            SeregaOpenCall.requested = false
        }
    }
    // Keyed on the view model, so profiles load once per view model and errors are collected for
    // its whole life. showSnackbar suspends until the snackbar is dismissed, so errors are shown
    // one after another.
    LaunchedEffect(viewModel) {
        viewModel.loadProfiles()
        viewModel.errors.collect { snackbarHostState.showSnackbar(it) }
    }
    OverrideTopBar {
        TopAppBar(
            title = { Text("SEREGA VPN") },
            actions = {
                IconButton(onClick = { navController.navigate("tools") }) {
                    Icon(Icons.Default.Build, contentDescription = "Инструменты")
                }
                IconButton(onClick = { navController.navigate("settings/tailscale") }) {
                    Icon(Icons.Default.Terminal, contentDescription = "Терминал")
                }
            },
        )
    }
    val outer = LocalScaffoldPadding.current
    // WindowInsets(0) keeps the inner Scaffold from applying system insets a second time, because
    // the outer padding already includes them.
    Scaffold(
        modifier = Modifier.padding(bottom = outer.calculateBottomPadding()),
        contentWindowInsets = WindowInsets(0),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            NavigationBar {
                // The order of Page.entries sets the order of the bottom items.
                Page.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = page == entry,
                        onClick = { page = entry },
                        icon = { Icon(entry.icon(), contentDescription = null) },
                        label = { Text(entry.title) },
                    )
                }
            }
        },
    ) { inner ->
        val padding = PaddingValues(top = outer.calculateTopPadding(), bottom = inner.calculateBottomPadding())
        CompositionLocalProvider(LocalScaffoldPadding provides padding) {
            when (page) {
                Page.Home -> HomeTab(navController, viewModel)
                Page.Locations -> LocationsTab()
                Page.Split -> SplitTab(viewModel)
                Page.Settings -> SeregaSettingsScreen(navController)
                Page.Call -> SeregaCallScreen()
            }
        }
    }
}

/**
 * Each page maps to exactly one icon. The when expression must be exhaustive, so adding a Page
 * entry without an icon fails to compile.
 */
private fun Page.icon() = when (this) {
    Page.Home -> Icons.Default.Home
    Page.Locations -> Icons.Default.Place
    Page.Split -> Icons.Default.Share
    Page.Settings -> Icons.Default.Settings
    Page.Call -> Icons.Default.Call
}
