/*
 * Shows a settings screen for the terminal's light and dark color schemes and its font. The screen
 * copies values from Settings into remembered Compose state and reads them again on every resume,
 * so picks made on the picker, editor and font screens it navigates to appear on return. Each
 * control updates its local state and writes the new value to Settings at once. SchemeSection
 * draws the card for each scheme; the route argument "false" selects light and "true" selects
 * dark. A stored theme of empty string marks that the custom scheme is on.
 */
package io.nekohasekai.sfa.compose.screen.settings

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavController
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar
import io.nekohasekai.sfa.database.Settings
import java.io.File

/**
 * Root composable for the terminal appearance settings; it owns all screen state and hands the
 * light and dark scheme cards to SchemeSection through callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TailscaleTerminalConfigScreen(navController: NavController) {
    // Replaces the shared top bar with an untitled bar whose only action is the back arrow, which
    // calls navigateUp.
    OverrideTopBar {
        TopAppBar(
            title = {},
            navigationIcon = {
                IconButton(onClick = { navController.navigateUp() }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                    )
                }
            }
        )
    }

    // An empty stored theme means the custom scheme is in use
    val storedLightTheme = Settings.tailscaleSSHLightTheme
    val storedDarkTheme = Settings.tailscaleSSHDarkTheme
    // An empty stored light theme turns on custom mode and shows "Alabaster" as the placeholder
    // name. If the user later turns custom off, that placeholder is what gets written back.
    var lightColorScheme by remember { mutableStateOf(storedLightTheme.ifEmpty { "Alabaster" }) }
    var lightCustomEnabled by remember { mutableStateOf(storedLightTheme.isEmpty()) }
    // Same rule for dark, with "Afterglow" as the placeholder: stored "" gives darkColorScheme
    // "Afterglow" and darkCustomEnabled true.
    var darkColorScheme by remember { mutableStateOf(storedDarkTheme.ifEmpty { "Afterglow" }) }
    var darkCustomEnabled by remember { mutableStateOf(storedDarkTheme.isEmpty()) }
    // These font values are seeded once by remember and refreshed only by the resume handler
    // below.
    var fontFollowTheme by remember { mutableStateOf(Settings.tailscaleSSHFontFollowTheme) }
    var fontFamily by remember { mutableStateOf(Settings.tailscaleSSHFontFamily) }
    var customFontPath by remember { mutableStateOf(Settings.tailscaleSSHCustomFontPath) }
    var fontSize by remember { mutableIntStateOf(Settings.tailscaleSSHFontSize) }

    // remember alone would keep the values from first composition. Reading Settings again on
    // ON_RESUME picks up changes saved while another screen was on top.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Sets both fields from one read, so the custom flag and the shown name always agree.
        Settings.tailscaleSSHLightTheme.let { stored ->
            lightCustomEnabled = stored.isEmpty()
            lightColorScheme = stored.ifEmpty { "Alabaster" }
        }
        Settings.tailscaleSSHDarkTheme.let { stored ->
            darkCustomEnabled = stored.isEmpty()
            darkColorScheme = stored.ifEmpty { "Afterglow" }
        }
        fontFollowTheme = Settings.tailscaleSSHFontFollowTheme
        fontFamily = Settings.tailscaleSSHFontFamily
        customFontPath = Settings.tailscaleSSHCustomFontPath
        fontSize = Settings.tailscaleSSHFontSize
    }

    // Adds the scaffold's bar insets plus 8dp at the top and bottom so the scrolled content does
    // not sit under the bars.
    val scaffoldPadding = LocalScaffoldPadding.current
    Column(
        modifier = Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(
                top = scaffoldPadding.calculateTopPadding() + 8.dp,
                bottom = scaffoldPadding.calculateBottomPadding() + 8.dp,
            )
    ) {
        // Light scheme card; every route it opens carries "false".
        SchemeSection(
            title = stringResource(R.string.tailscale_terminal_light_config),
            themeName = lightColorScheme,
            customEnabled = lightCustomEnabled,
            onThemeClick = {
                navController.navigate("settings/tailscale/theme_picker/${Uri.encode("false")}")
            },
            onCustomEnabledChange = {
                lightCustomEnabled = it
                Settings.tailscaleSSHLightTheme = if (it) {
                    ""
                } else {
                    // The value is either the stored name or the "Alabaster" placeholder, so
                    // turning custom off always stores a non-empty name.
                    lightColorScheme
                }
            },
            onEditCustomClick = {
                navController.navigate("settings/tailscale/config_editor/${Uri.encode("false")}")
            }
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Dark scheme card; it mirrors the light one, but its routes carry "true".
        SchemeSection(
            title = stringResource(R.string.tailscale_terminal_dark_config),
            themeName = darkColorScheme,
            customEnabled = darkCustomEnabled,
            onThemeClick = {
                navController.navigate("settings/tailscale/theme_picker/${Uri.encode("true")}")
            },
            onCustomEnabledChange = {
                darkCustomEnabled = it
                Settings.tailscaleSSHDarkTheme = if (it) {
                    ""
                } else {
                    // As above, turning custom off stores the current name, or "Afterglow" if
                    // nothing was stored.
                    darkColorScheme
                }
            },
            onEditCustomClick = {
                navController.navigate("settings/tailscale/config_editor/${Uri.encode("true")}")
            }
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Section header for the font settings, styled like the headers SchemeSection draws.
        Text(
            text = stringResource(R.string.tailscale_terminal_font_config),
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )

        // Holds the follow-theme switch and, when that is off, the font and size rows.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainer
            )
        ) {
            Column {
                ListItem(
                    headlineContent = {
                        Text(stringResource(R.string.tailscale_terminal_font_follow_theme))
                    },
                    modifier = Modifier
                        .clip(
                            if (!fontFollowTheme) {
                                // With follow-theme off, more rows follow, so only the top corners
                                // are rounded.
                                RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                            } else {
                                // With follow-theme on, this row is alone in the card, so all four
                                // corners are rounded.
                                RoundedCornerShape(12.dp)
                            }
                        )
                        .clickable {
                            // Flips the state and saves it at once. The Switch has onCheckedChange
                            // = null, so this row click is its only handler.
                            fontFollowTheme = !fontFollowTheme
                            Settings.tailscaleSSHFontFollowTheme = fontFollowTheme
                        },
                    trailingContent = {
                        Switch(
                            checked = fontFollowTheme,
                            onCheckedChange = null
                        )
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )

                // The font and size rows exist only while the font does not follow the theme.
                if (!fontFollowTheme) {
                    // Opens the font picker; the name shown here comes from the state refreshed on
                    // resume.
                    ListItem(
                        headlineContent = {
                            Text(stringResource(R.string.tailscale_terminal_font))
                        },
                        modifier = Modifier.clickable {
                            navController.navigate("settings/tailscale/font_picker")
                        },
                        trailingContent = {
                            val displayName = when {
                                // A custom font path wins and shows its file name without
                                // extension, e.g. "/fonts/Mono.ttf" shows "Mono". A non-blank
                                // family comes next, and the follow-theme label is the fallback.
                                customFontPath.isNotBlank() -> File(customFontPath).nameWithoutExtension
                                fontFamily.isNotBlank() -> fontFamily
                                else -> stringResource(R.string.tailscale_terminal_font_follow_theme)
                            }
                            Text(displayName, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )

                    // Last row of the card, so only its bottom corners are rounded.
                    ListItem(
                        headlineContent = {
                            Text(stringResource(R.string.tailscale_terminal_font_size))
                        },
                        modifier = Modifier.clip(
                            RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomEnd = 12.dp,
                                bottomStart = 12.dp
                            )
                        ),
                        trailingContent = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The decrease button stops at 8: at 9 a press gives 8 and saves
                                // it, at 8 a press does nothing.
                                Surface(
                                    onClick = {
                                        if (fontSize > 8) {
                                            // The state changes first, so the Settings write below
                                            // stores the new value.
                                            fontSize--
                                            Settings.tailscaleSSHFontSize = fontSize
                                        }
                                    },
                                    modifier = Modifier.size(32.dp),
                                    shape = RoundedCornerShape(6.dp),
                                    color = MaterialTheme.colorScheme.surfaceContainerHighest
                                ) {
                                    // The inner IconButton runs the same guarded handler as the
                                    // Surface, so a tap handled by either keeps the same bound.
                                    IconButton(
                                        onClick = {
                                            if (fontSize > 8) {
                                                fontSize--
                                                Settings.tailscaleSSHFontSize = fontSize
                                            }
                                        }
                                    ) { Icon(Icons.Default.Remove, null) }
                                }
                                // Shows the current size; it updates on recomposition after each
                                // step.
                                Text(
                                    "$fontSize",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // The increase button stops at 32: at 31 a press gives 32 and
                                // saves it, at 32 a press does nothing.
                                Surface(
                                    onClick = {
                                        if (fontSize < 32) {
                                            fontSize++
                                            Settings.tailscaleSSHFontSize = fontSize
                                        }
                                    },
                                    modifier = Modifier.size(32.dp),
                                    shape = RoundedCornerShape(6.dp),
                                    color = MaterialTheme.colorScheme.surfaceContainerHighest
                                ) {
                                    // Same guarded increment as the Surface handler, so the bound
                                    // holds whichever receives the tap.
                                    IconButton(
                                        onClick = {
                                            if (fontSize < 32) {
                                                fontSize++
                                                Settings.tailscaleSSHFontSize = fontSize
                                            }
                                        }
                                    ) { Icon(Icons.Default.Add, null) }
                                }
                            }
                        },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }

        // Bottom spacing after the font card, added to the scaffold padding above.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Draws one scheme's header and card: a row with the preset name, a custom-theme switch, and an
 * edit row only while custom is on. It keeps no state; the caller owns and saves every value
 * through the callbacks.
 */
@Composable
private fun SchemeSection(
    title: String,
    themeName: String,
    customEnabled: Boolean,
    onThemeClick: () -> Unit,
    onCustomEnabledChange: (Boolean) -> Unit,
    onEditCustomClick: () -> Unit
) {
    // Section header drawn in the primary color at titleSmall size.
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        )
    ) {
        Column {
            // The preset row has no headline text; it shows only the scheme name on the trailing
            // side. Clicks are turned off while custom is on, so the picker cannot be opened then.
            ListItem(
                headlineContent = {},
                modifier = Modifier
                    .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                    .clickable(enabled = !customEnabled, onClick = onThemeClick),
                trailingContent = {
                    // Takes trailingIconColor below, which is dimmed while custom is on.
                    Text(themeName)
                },
                colors = ListItemDefaults.colors(
                    containerColor = Color.Transparent,
                    headlineColor = if (customEnabled) {
                        // An alpha of 0.38 dims the row to show it is inactive while custom mode
                        // is on.
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    trailingIconColor = if (customEnabled) {
                        // The dimmed trailing color covers the scheme name, as the
                        // trailing-content comment notes.
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                ),
            )

            // The middle row. Its shape depends on whether the edit row follows it.
            ListItem(
                headlineContent = {
                    Text(stringResource(R.string.tailscale_terminal_use_custom_theme))
                },
                modifier = Modifier
                    .clip(
                        if (customEnabled) {
                            // With custom on, the edit row closes the card, so this row is not
                            // rounded.
                            RoundedCornerShape(0.dp)
                        } else {
                            // With custom off, this is the last row and rounds the bottom corners.
                            RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)
                        }
                    )
                    .clickable { onCustomEnabledChange(!customEnabled) },
                trailingContent = {
                    Switch(checked = customEnabled, onCheckedChange = null)
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )

            // The edit row appears only in custom mode. It closes the card with rounded bottom
            // corners and opens the editor through onEditCustomClick.
            if (customEnabled) {
                ListItem(
                    headlineContent = {
                        Text(stringResource(R.string.tailscale_terminal_edit_custom_theme))
                    },
                    modifier = Modifier
                        .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 12.dp, bottomStart = 12.dp))
                        .clickable(onClick = onEditCustomClick),
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}
