/*
 * Screen that edits a Ghostty-syntax terminal config stored in Settings, choosing the dark or
 * light copy by isDark. Text is loaded from Settings into a remembered ProfileCodeEditor. Edits
 * come back through the editor's text-change callback into the content state, and from there are
 * written to Settings by a debounced effect and again on dispose. A menu item lets a picked file
 * replace the editor text. The editor's colors are built from the Material color scheme and
 * applied to the hosted Android view.
 */
package io.nekohasekai.sfa.compose.screen.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.compat.CodeEditorSyntax
import io.nekohasekai.sfa.compat.ProfileCodeEditor
import io.nekohasekai.sfa.compat.ProfileEditorColors
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TailscaleGhosttyConfigEditorScreen(
    navController: NavController,
    isDark: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key, so the setting is read only when this composable first enters
    // composition; later recompositions keep the edited text.
    var content by remember {
        mutableStateOf(if (isDark) Settings.tailscaleSSHDarkConfig else Settings.tailscaleSSHLightConfig)
    }
    var menuExpanded by remember { mutableStateOf(false) }
    // A single editor instance lives for the whole time the screen is shown. The AndroidView
    // factory below returns its view, and the dispose effect releases it, so it must not be
    // recreated on recomposition.
    val editor = remember {
        ProfileCodeEditor(context, CodeEditorSyntax.GHOSTTY_CONFIG).apply { setText(content) }
    }

    // The callback is set again on every recomposition. It copies the editor text into content,
    // which is the key that restarts the debounced save below.
    editor.setOnTextChanged { content = editor.getText() }
    // Persist edits after a short debounce.
    LaunchedEffect(content) {
        // The effect is keyed on content, so each new edit cancels the pending delay. Only text
        // left unchanged for 300 ms gets written to the setting for the current theme here; the
        // dispose effect below writes what is left when the screen goes.
        delay(300)
        if (isDark) Settings.tailscaleSSHDarkConfig = content
        else Settings.tailscaleSSHLightConfig = content
    }
    // Keyed on Unit, so release runs once, on dispose, and never between recompositions. An edit
    // still inside the debounce is saved first.
    DisposableEffect(Unit) {
        onDispose {
            if (isDark) Settings.tailscaleSSHDarkConfig = content else Settings.tailscaleSSHLightConfig = content
            editor.release()
        }
    }

    // GetContent opens the system picker. A null uri means nothing was picked, so there is nothing
    // to import.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                // The file is read off the main thread and decoded as UTF-8 in a single read. If
                // openInputStream returns null or the read fails, text is null and the editor is
                // left unchanged.
                val text = withContext(Dispatchers.IO) {
                    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } }.getOrNull()
                }
                // Only the editor text is replaced here. content and the setting change only if
                // the editor reports the new text through its change callback.
                if (text != null) editor.setText(text)
            }
        }

    // The screen supplies its own top bar in place of the shared scaffold's bar, with a back arrow
    // and an overflow menu.
    OverrideTopBar {
        TopAppBar(
            title = {
                Text(
                    if (isDark) stringResource(R.string.tailscale_terminal_dark_custom_config)
                    else stringResource(R.string.tailscale_terminal_light_custom_config)
                )
            },
            navigationIcon = {
                IconButton(onClick = { navController.navigateUp() }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = stringResource(R.string.back)
                    )
                }
            },
            actions = {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Outlined.MoreVert, "")
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false }
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.import_from_file)) },
                        onClick = {
                            menuExpanded = false
                            importLauncher.launch("*/*")
                        },
                        leadingIcon = { Icon(Icons.Outlined.FileOpen, null) }
                    )
                }
            }
        )
    }

    val colorScheme = MaterialTheme.colorScheme
    // Keyed on colorScheme, so the color set is rebuilt only when the theme colors change. The
    // 0.35f alpha copies give translucent variants of primary and tertiary.
    val editorColors = remember(colorScheme) {
        ProfileEditorColors(
            colorScheme.background.toArgb(),
            colorScheme.onSurface.toArgb(),
            colorScheme.onSurfaceVariant.toArgb(),
            colorScheme.background.toArgb(),
            colorScheme.primary.copy(alpha = 0.35f).toArgb(),
            colorScheme.surfaceContainer.toArgb(),
            colorScheme.primary.toArgb(),
            colorScheme.tertiary.copy(alpha = 0.35f).toArgb(),
            colorScheme.onSurfaceVariant.toArgb(),
            colorScheme.primary.toArgb(),
            colorScheme.tertiary.toArgb(),
            colorScheme.secondary.toArgb(),
            colorScheme.primary.toArgb()
        )
    }

    // The top bar is overridden, so the editor takes only the scaffold's top inset. imePadding
    // then keeps the text above the on-screen keyboard.
    val scaffoldPadding = LocalScaffoldPadding.current
    // The factory hands back the existing editor view rather than building a new one. update runs
    // after the first layout and again whenever editorColors changes, so theme switches recolor
    // the editor in place.
    AndroidView(
        factory = { editor.view },
        modifier = Modifier
            .fillMaxSize()
            .padding(top = scaffoldPadding.calculateTopPadding())
            .imePadding(),
        update = { editor.applyColors(editorColors) }
    )
}
