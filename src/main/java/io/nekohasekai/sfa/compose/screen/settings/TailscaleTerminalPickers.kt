package io.nekohasekai.sfa.compose.screen.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar
import io.nekohasekai.sfa.database.Settings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val TERMINAL_THEMES = listOf(
    "Afterglow", "Alabaster", "Builtin Dark", "Builtin Light", "Dracula", "Nord", "Solarized Dark", "Solarized Light",
)

/** A screen with a title, a back arrow and scrolling content; tools without a screen here use it empty. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TitledScreen(navController: NavController, title: String, content: @Composable () -> Unit) {
    OverrideTopBar {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = { navController.navigateUp() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
        )
    }
    Column(Modifier.fillMaxSize().padding(LocalScaffoldPadding.current).verticalScroll(rememberScrollState())) {
        content()
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { RadioButton(selected = selected, onClick = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@Composable
fun TailscaleThemePickerScreen(navController: NavController, isDark: Boolean) {
    val current = if (isDark) Settings.tailscaleSSHDarkTheme else Settings.tailscaleSSHLightTheme
    TitledScreen(navController, stringResource(if (isDark) R.string.tailscale_terminal_dark_config else R.string.tailscale_terminal_light_config)) {
        TERMINAL_THEMES.forEach { theme ->
            Choice(theme, theme == current) {
                if (isDark) Settings.tailscaleSSHDarkTheme = theme else Settings.tailscaleSSHLightTheme = theme
                navController.navigateUp()
            }
        }
    }
}

@Composable
fun TailscaleFontPickerScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val copied = withContext(Dispatchers.IO) {
                runCatching {
                    val file = File(context.filesDir, "terminal-fonts/${uri.lastPathSegment?.substringAfterLast('/') ?: "font.ttf"}")
                    file.parentFile?.mkdirs()
                    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    file
                }.getOrNull()
            }
            if (copied != null) {
                Settings.tailscaleSSHCustomFontPath = copied.path
                Settings.tailscaleSSHFontFamily = ""
                navController.navigateUp()
            }
        }
    }
    val family = Settings.tailscaleSSHFontFamily
    val custom = Settings.tailscaleSSHCustomFontPath
    TitledScreen(navController, stringResource(R.string.tailscale_terminal_font)) {
        Choice(stringResource(R.string.tailscale_terminal_font_follow_theme), family.isBlank() && custom.isBlank()) {
            Settings.tailscaleSSHFontFamily = ""
            Settings.tailscaleSSHCustomFontPath = ""
            navController.navigateUp()
        }
        Choice("monospace", family == "monospace" && custom.isBlank()) {
            Settings.tailscaleSSHFontFamily = "monospace"
            Settings.tailscaleSSHCustomFontPath = ""
            navController.navigateUp()
        }
        Choice(stringResource(R.string.import_from_file), custom.isNotBlank()) { pick.launch("*/*") }
    }
}
