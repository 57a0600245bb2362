/*
 * Builds a single-activity Compose UI: a dark theme wraps one root that owns the navigation graph
 * and a shared stack of top bars. Screens add top-bar composables to the list provided through
 * LocalTopBars, and the outer Scaffold draws only the last one, so the most recently added bar
 * wins. The Scaffold's padding is passed down through LocalScaffoldPadding so that each
 * destination can inset its own content. Routes lead to full screens, to list and detail pairs
 * generated for each report manager, or to titled screens whose content lambda is empty.
 */
package io.nekohasekai.sfa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.nekohasekai.sfa.bg.CrashReportManager
import io.nekohasekai.sfa.bg.OOMReportManager
import io.nekohasekai.sfa.bg.PowerReportManager
import io.nekohasekai.sfa.compose.screen.dashboard.DashboardScreen
import io.nekohasekai.sfa.compose.screen.settings.TailscaleFontPickerScreen
import io.nekohasekai.sfa.compose.screen.settings.TailscaleGhosttyConfigEditorScreen
import io.nekohasekai.sfa.compose.screen.settings.TailscaleTerminalConfigScreen
import io.nekohasekai.sfa.compose.screen.settings.TailscaleThemePickerScreen
import io.nekohasekai.sfa.compose.screen.settings.TitledScreen
import io.nekohasekai.sfa.compose.screen.tools.ReportDetailScreen
import io.nekohasekai.sfa.compose.screen.tools.ReportListScreen
import io.nekohasekai.sfa.compose.screen.tools.SeregaAccessScreen
import io.nekohasekai.sfa.compose.screen.tools.SeregaSpeedTestScreen
import io.nekohasekai.sfa.compose.screen.tools.ToolsScreen
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.LocalTopBars

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The SEREGA palette: gold actions with dark text, near-black background, dark cards,
            // grey secondary text; switches, radio buttons, buttons and the bottom bar follow it.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFFEE030),
                    onPrimary = Color(0xFF17170C),
                    secondaryContainer = Color(0xFFFEE030),
                    onSecondaryContainer = Color(0xFF17170C),
                    background = Color(0xFF121214),
                    surface = Color(0xFF121214),
                    surfaceContainer = Color(0xFF1B1C20),
                    surfaceContainerHigh = Color(0xFF1B1C20),
                    surfaceContainerHighest = Color(0xFF1B1C20),
                    onSurfaceVariant = Color(0xFF9A9AA1),
                ),
            ) {
                AppRoot()
            }
        }
    }
}

@Composable
private fun AppRoot() {
    val navController = rememberNavController()
    // The list is remembered so bars added by screens survive recomposition. It is a snapshot
    // list, so adding or removing a bar recomposes the top-bar slot.
    val topBars = remember { mutableStateListOf<@Composable () -> Unit>() }
    CompositionLocalProvider(LocalTopBars provides topBars) {
        // lastOrNull yields null when no screen has added a bar, and the top bar is then left
        // empty.
        Scaffold(topBar = { topBars.lastOrNull()?.invoke() }) { padding ->
            CompositionLocalProvider(LocalScaffoldPadding provides padding) {
                NavHost(navController, startDestination = "dashboard") {
                    composable("dashboard") { DashboardScreen(navController) }
                    composable("tools") {
                        // Each viewModel() call infers its type from the matching parameter. The
                        // five view models are therefore scoped to this back-stack entry and live
                        // for as long as the tools destination stays on the stack.
                        ToolsScreen(navController, viewModel(), viewModel(), viewModel(), viewModel(), viewModel())
                    }
                    composable("tools/serega_speedtest") { SeregaSpeedTestScreen(navController) }
                    composable("tools/serega_access") { SeregaAccessScreen(navController) }
                    composable("settings/tailscale") { TailscaleTerminalConfigScreen(navController) }
                    // The path segment arrives as a string. Only the exact text "true" selects
                    // dark mode, so "True", "1" or a missing argument all give false.
                    composable("settings/tailscale/config_editor/{isDark}") { entry ->
                        TailscaleGhosttyConfigEditorScreen(navController, entry.arguments?.getString("isDark") == "true")
                    }
                    composable("settings/tailscale/theme_picker/{isDark}") { entry ->
                        TailscaleThemePickerScreen(navController, entry.arguments?.getString("isDark") == "true")
                    }
                    composable("settings/tailscale/font_picker") { TailscaleFontPickerScreen(navController) }
                    // Each triple registers two routes that share one manager and one title: the
                    // list at the base route, and a detail route that appends the report name, for
                    // example "tools/oom_report/{name}". The list screen is also given the base
                    // route string.
                    listOf(
                        Triple("tools/crash_report", CrashReportManager, R.string.title_crash_report),
                        Triple("tools/oom_report", OOMReportManager, R.string.title_oom_report),
                        Triple("tools/power_report", PowerReportManager, R.string.title_power_report),
                    ).forEach { (route, manager, title) ->
                        composable(route) { ReportListScreen(navController, manager, stringResource(title), route) }
                        // A missing name argument becomes an empty string, not null.
                        composable("$route/{name}") { entry ->
                            ReportDetailScreen(navController, manager, stringResource(title), entry.arguments?.getString("name").orEmpty())
                        }
                    }
                    // Each of these routes renders only a titled shell with empty content.
                    // Placeholders such as {tag} and {id} are matched but never read here, and the
                    // last two routes share one title.
                    mapOf(
                        "tools/network_quality" to R.string.title_network_quality,
                        "tools/stun_test" to R.string.title_stun_test,
                        "tools/tailscale/{tag}" to R.string.tailscale,
                        "tools/openconnect/{tag}" to R.string.openconnect,
                        "tools/openvpn/{tag}" to R.string.openvpn,
                        "tools/usbip/{tag}" to R.string.title_usbip,
                        "tools/tailscale/{tag}/peer/{id}/ssh" to R.string.tailscale_ssh,
                        "tools/tailscale/{tag}/peer/{id}/terminal" to R.string.tailscale_ssh,
                    ).forEach { (route, title) ->
                        composable(route) { TitledScreen(navController, stringResource(title)) {} }
                    }
                }
            }
        }
    }
}
