/*
 * Renders the tools tab: a top bar, then a scrolling column of cards whose rows open tool screens
 * through string routes on the NavController. Every piece of live data reaches it through a
 * StateFlow collected with collectAsState, so any emission recomposes the list. Tailscale,
 * OpenConnect and OpenVPN endpoints share one card, and endpointRowShape rounds only the outer
 * corners of that combined list because each group passes an index offset by the groups before it.
 * Long-pressing a Tailscale row opens a menu of SSH-capable peers, and a choice there goes through
 * handleSSHNavigation. That function either stages a session in the shared view model and opens a
 * terminal route directly, or opens the SSH route. The debug card is composed only while no remote
 * server is selected.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.CrashReportManager
import io.nekohasekai.sfa.bg.OOMReportManager
import io.nekohasekai.sfa.bg.PowerReportManager
import io.nekohasekai.sfa.compose.component.RemoteControlMenuItems
import io.nekohasekai.sfa.compose.component.SeregaBrandHeader
import io.nekohasekai.sfa.compose.component.rememberRemoteServers
import io.nekohasekai.sfa.compose.screen.usbip.USBIPStatusViewModel
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.terminal.TailscaleSSHPresentedSession
import io.nekohasekai.sfa.utils.RemoteControlManager

/**
 * Only reads the view models' uiState flows; sshSharedViewModel is never read here and is only
 * handed to handleSSHNavigation. When showStatusBar is true, the bottom padding grows from 8dp to
 * STATUS_BAR_CONTENT_PADDING.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolsScreen(
    navController: NavController,
    tailscaleViewModel: TailscaleStatusViewModel,
    sshSharedViewModel: TailscaleSSHSharedViewModel,
    usbIPViewModel: USBIPStatusViewModel,
    openConnectViewModel: OpenConnectStatusViewModel,
    openVPNViewModel: OpenVPNStatusViewModel,
    showStatusBar: Boolean = false,
) {
    // The overflow menu below is composed only when this list is non-empty, so with no remote
    // servers the top bar has no actions.
    val remoteServers by rememberRemoteServers()
    OverrideTopBar {
        TopAppBar(
            title = { Text(stringResource(R.string.title_launcher)) },
            actions = {
                if (remoteServers.isNotEmpty()) {
                    Box(contentAlignment = Alignment.TopStart) {
                        // Remembered inside the conditional Box, so the flag is discarded and
                        // starts as false again if the server list empties and this branch leaves
                        // composition.
                        var showOthersMenu by remember { mutableStateOf(false) }
                        IconButton(onClick = { showOthersMenu = true }) {
                            Icon(
                                painterResource(R.drawable.more_vert),
                                contentDescription = null,
                            )
                        }
                        DropdownMenu(
                            expanded = showOthersMenu,
                            onDismissRequest = { showOthersMenu = false },
                        ) {
                            // Both this item list's dismissal and the menu's own dismissal clear
                            // the same flag, so choosing an item also closes the menu.
                            RemoteControlMenuItems(
                                servers = remoteServers,
                                onDismiss = { showOthersMenu = false },
                                false,
                            )
                        }
                    }
                }
            },
        )
    }
    // The three report counts feed the badges in the debug card; a count of zero shows no badge.
    val crashUnreadCount by CrashReportManager.unreadCount.collectAsState()
    val oomUnreadCount by OOMReportManager.unreadCount.collectAsState()
    val powerUnreadCount by PowerReportManager.unreadCount.collectAsState()
    val tailscaleState by tailscaleViewModel.uiState.collectAsState()
    // Read only to decide whether a Tailscale row shows the error badge.
    val taildropSendSessions by TaildropSendManager.sessions.collectAsState()
    val usbIPState by usbIPViewModel.uiState.collectAsState()
    val openConnectState by openConnectViewModel.uiState.collectAsState()
    val openVPNState by openVPNViewModel.uiState.collectAsState()
    // A non-null value hides the whole debug section further down.
    val remoteServer by RemoteControlManager.remoteServer.collectAsState()

    // The scaffold padding is applied after verticalScroll, so it pads the scrolling content
    // rather than shrinking the viewport; the background comes before the scroll and fills the
    // full area.
    val scaffoldPadding = LocalScaffoldPadding.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(scaffoldPadding)
            .padding(top = 8.dp, bottom = if (showStatusBar) STATUS_BAR_CONTENT_PADDING else 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed header text, not from string resources, with the same horizontal inset as the
        // cards below.
        SeregaBrandHeader(
            section = "ИНСТРУМЕНТЫ",
            caption = "Диагностика и управление",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        // Single-row card with no explicit clip, so it relies on the Card's own shape for its
        // corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            ListItem(
                headlineContent = { Text("СПИДТЕСТ") },
                supportingContent = { Text("Измерение скорости и InterFace TEST через Windsurf VPN") },
                leadingContent = { Icon(painterResource(R.drawable.language), contentDescription = null) },
                modifier = Modifier.clickable {
                    // Fixed route, unlike the endpoint rows, which append an encoded tag.
                    navController.navigate("tools/serega_speedtest")
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            ListItem(
                headlineContent = { Text("ДОСТУП") },
                supportingContent = { Text("AmneziaWG VLESS и Tailscale через проверенные параметры") },
                leadingContent = { Icon(painterResource(R.drawable.settings), contentDescription = null) },
                modifier = Modifier.clickable {
                    navController.navigate("tools/serega_access")
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
        val endpoints = tailscaleState.endpoints
        val openConnectEndpoints = openConnectState.endpoints
        val openVPNEndpoints = openVPNState.endpoints
        // Total rows in the shared endpoint card; each group's rows are shaped against this total,
        // not their own size. Example: 2 Tailscale, 1 OpenConnect and 1 OpenVPN give 4, so the
        // OpenConnect row gets index 2 (square) and the OpenVPN row gets index 3 (bottom-rounded).
        val endpointRowCount = endpoints.size + openConnectEndpoints.size + openVPNEndpoints.size
        // With no endpoints of any kind, both the section label and the card are skipped.
        if (endpointRowCount > 0) {
            Text(
                text = stringResource(R.string.tailscale_endpoints),
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            ) {
                // Tailscale rows come first, so their local index is already their position in the
                // combined card.
                endpoints.forEachIndexed { index, data ->
                    val shape = endpointRowShape(index, endpointRowCount)
                    // Remembered by position inside the loop, so if the endpoint list reorders, an
                    // open menu stays with the row slot rather than with the endpoint.
                    var showSSHMenu by remember { mutableStateOf(false) }
                    // Online peers that can be reached over SSH, excluding this device
                    val sshPeers = remember(data) {
                        // Peers from every user group are flattened and filtered. Requiring a
                        // non-empty tailscaleIPs matters because handleSSHNavigation takes the
                        // first IP without checking.
                        data.userGroups.flatMap { it.peers }.filter {
                            it.online && it.sshHostKeys.isNotEmpty() && it.tailscaleIPs.isNotEmpty() && it.id != data.selfPeer?.id
                        }
                    }

                    Box(contentAlignment = Alignment.TopStart) {
                        ListItem(
                            headlineContent = {
                                Text(
                                    text = if (endpoints.size == 1) {
                                        stringResource(R.string.tailscale)
                                    } else {
                                        stringResource(R.string.tailscale_with_tag, data.endpointTag)
                                    },
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            },
                            modifier = Modifier
                                .clip(shape)
                                .combinedClickable(
                                    onLongClick = { if (sshPeers.isNotEmpty()) showSSHMenu = true },
                                    onClick = {
                                        navController.navigate("tools/tailscale/${Uri.encode(data.endpointTag)}")
                                    },
                                ),
                            leadingContent = { Icon(painterResource(R.drawable.vpn_key), null) },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            trailingContent = {
                                val taildropError = taildropSendSessions.any { it.endpointTag == data.endpointTag && it.errorMessage != null }
                                if (taildropError) {
                                    // The error badge takes precedence: while a send error exists,
                                    // the unread file count is hidden even if it is above zero.
                                    Badge(containerColor = MaterialTheme.colorScheme.error) {
                                        Text("!")
                                    }
                                } else if (data.unreadFileCount > 0) {
                                    Badge(containerColor = MaterialTheme.colorScheme.primary) {
                                        Text(data.unreadFileCount.toString())
                                    }
                                }
                            },
                        )
                        // Anchored to the Box's top-start corner, so the menu opens over the row
                        // that was long-pressed.
                        DropdownMenu(
                            expanded = showSSHMenu,
                            onDismissRequest = { showSSHMenu = false },
                        ) {
                            // With one peer a single actionable item is enough; otherwise a
                            // disabled title is followed by one item per peer, labelled by host
                            // name.
                            if (sshPeers.size == 1) {
                                // The menu is closed before navigating, so it is not left open
                                // when the user comes back.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.tailscale_ssh)) },
                                    leadingIcon = { Icon(painterResource(R.drawable.terminal), null) },
                                    onClick = {
                                        showSSHMenu = false
                                        handleSSHNavigation(navController, sshSharedViewModel, sshPeers[0], data.endpointTag)
                                    },
                                )
                            } else {
                                // Disabled and with an empty click handler, this item only serves
                                // as a heading for the peer list.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.tailscale_ssh), style = MaterialTheme.typography.labelMedium) },
                                    onClick = {},
                                    leadingIcon = { Icon(painterResource(R.drawable.terminal), null) },
                                    enabled = false,
                                )
                                // Each item passes its own peer, so the chosen host name decides
                                // which peer's route and settings are used.
                                for (peer in sshPeers) {
                                    DropdownMenuItem(
                                        text = { Text(peer.hostName) },
                                        onClick = {
                                            showSSHMenu = false
                                            handleSSHNavigation(navController, sshSharedViewModel, peer, data.endpointTag)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                // Shapes are offset by the Tailscale count so these rows continue the combined
                // list. OpenConnect rows have no long-press menu or badge.
                openConnectEndpoints.forEachIndexed { index, data ->
                    ListItem(
                        headlineContent = {
                            Text(
                                text = if (openConnectEndpoints.size == 1) {
                                    stringResource(R.string.openconnect)
                                } else {
                                    stringResource(R.string.openconnect_with_tag, data.endpointTag)
                                },
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        },
                        modifier = Modifier
                            .clip(endpointRowShape(endpoints.size + index, endpointRowCount))
                            .clickable {
                                navController.navigate("tools/openconnect/${Uri.encode(data.endpointTag)}")
                            },
                        leadingContent = { Icon(painterResource(R.drawable.vpn_key), null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
                // Offset by both earlier groups, so the last OpenVPN row is the last row of the
                // card whenever OpenVPN endpoints exist.
                openVPNEndpoints.forEachIndexed { index, data ->
                    ListItem(
                        headlineContent = {
                            Text(
                                text = if (openVPNEndpoints.size == 1) {
                                    stringResource(R.string.openvpn)
                                } else {
                                    stringResource(R.string.openvpn_with_tag, data.endpointTag)
                                },
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        },
                        modifier = Modifier
                            .clip(endpointRowShape(endpoints.size + openConnectEndpoints.size + index, endpointRowCount))
                            .clickable {
                                navController.navigate("tools/openvpn/${Uri.encode(data.endpointTag)}")
                            },
                        leadingContent = { Icon(painterResource(R.drawable.lock_open), null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }

        // USB/IP servers get their own section, composed only when at least one server is
        // reported.
        if (usbIPState.servers.isNotEmpty()) {
            Text(
                text = stringResource(R.string.title_services),
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            ) {
                val servers = usbIPState.servers
                // This when block repeats endpointRowShape's rules against servers.size. Example:
                // with 2 servers, index 0 is top-rounded and index 1 is bottom-rounded.
                servers.forEachIndexed { index, data ->
                    val shape = when {
                        servers.size == 1 -> RoundedCornerShape(12.dp)
                        index == 0 -> RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                        index == servers.size - 1 -> RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)
                        else -> RoundedCornerShape(0.dp)
                    }
                    ListItem(
                        headlineContent = {
                            Text(
                                text = if (servers.size == 1) {
                                    // As with the endpoints, the tag appears only when there are
                                    // two or more servers.
                                    stringResource(R.string.title_usbip)
                                } else {
                                    stringResource(R.string.usbip_with_tag, data.serverTag)
                                },
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        },
                        modifier = Modifier
                            .clip(shape)
                            .clickable {
                                // Routes by server tag, encoded the same way as the endpoint
                                // routes.
                                navController.navigate("tools/usbip/${Uri.encode(data.serverTag)}")
                            },
                        leadingContent = { Icon(painterResource(R.drawable.usb), null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }

        // The network section is always shown and has exactly two fixed rows, so their corner
        // shapes are written out directly.
        Text(
            text = stringResource(R.string.title_network),
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.title_network_quality)) },
                modifier = Modifier
                    .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                    .clickable {
                        // The top row rounds only its top corners and the bottom row only its
                        // bottom corners, matching the card's outline.
                        navController.navigate("tools/network_quality")
                    },
                leadingContent = { Icon(painterResource(R.drawable.speed), null) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.title_stun_test)) },
                modifier = Modifier
                    .clip(RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp))
                    .clickable {
                        navController.navigate("tools/stun_test")
                    },
                leadingContent = { Icon(painterResource(R.drawable.language), null) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }

        // ── debug ────────────────────────────────────────────────────────────
        if (remoteServer == null) {
            // Declares three rows so endpointRowShape gives index 1 square corners and index 2
            // bottom-rounded corners. The first row hard-codes the same top rounding that index 0
            // would get.
            val debugRowCount = 3
            Text(
                text = stringResource(R.string.title_debug),
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            ) {
                // Each debug row shows its unread count as a badge only when the count is above
                // zero.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.title_crash_report)) },
                    modifier = Modifier
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                        .clickable { navController.navigate("tools/crash_report") },
                    leadingContent = { Icon(painterResource(R.drawable.bug_report), null) },
                    trailingContent = {
                        if (crashUnreadCount > 0) {
                            Badge(
                                containerColor = MaterialTheme.colorScheme.primary,
                            ) {
                                Text(crashUnreadCount.toString())
                            }
                        }
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
                // Index 1 of 3 is a middle row, so it is clipped with square corners.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.title_oom_report)) },
                    modifier = Modifier
                        .clip(endpointRowShape(1, debugRowCount))
                        .clickable { navController.navigate("tools/oom_report") },
                    leadingContent = { Icon(painterResource(R.drawable.memory), null) },
                    trailingContent = {
                        if (oomUnreadCount > 0) {
                            Badge(
                                containerColor = MaterialTheme.colorScheme.primary,
                            ) {
                                Text(oomUnreadCount.toString())
                            }
                        }
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
                // Index 2 equals count minus one, so this row gets the bottom-rounded shape.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.title_power_report)) },
                    modifier = Modifier
                        .clip(endpointRowShape(2, debugRowCount))
                        .clickable { navController.navigate("tools/power_report") },
                    leadingContent = { Icon(painterResource(R.drawable.battery_charging_full), null) },
                    trailingContent = {
                        if (powerUnreadCount > 0) {
                            Badge(
                                containerColor = MaterialTheme.colorScheme.primary,
                            ) {
                                Text(powerUnreadCount.toString())
                            }
                        }
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}

/**
 * Returns the clip shape for the row at index in a stacked card of count rows. The count == 1 case
 * is checked first so that a lone row gets all four corners rounded instead of only the top ones.
 * Example with count 3: index 0 gives the top corners, 1 gives none, 2 gives the bottom corners.
 * Any other index, including out-of-range ones, falls through to square corners.
 */
private fun endpointRowShape(index: Int, count: Int): RoundedCornerShape = when {
    count == 1 -> RoundedCornerShape(12.dp)
    index == 0 -> RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
    index == count - 1 -> RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)
    else -> RoundedCornerShape(0.dp)
}

/**
 * Opens SSH for a peer in one of two ways. A peer whose stableID is in the quick-connect set gets
 * a session built from saved settings and staged in the shared view model, then the terminal route
 * opens. Any other peer goes to the SSH route. The session is set before navigating so that it is
 * already pending when the destination reads it. The routes use peer.id, but the settings lookups
 * use peer.stableID. The first() call on tailscaleIPs throws if the list is empty, which the
 * caller's filter prevents.
 */
fun handleSSHNavigation(
    navController: NavController,
    sshSharedViewModel: TailscaleSSHSharedViewModel,
    peer: TailscalePeerData,
    endpointTag: String,
) {
    // Membership is checked against the peer's stableID, not the id used in the routes.
    val quickConnectPeers = Settings.tailscaleSSHQuickConnectPeers
    if (peer.stableID in quickConnectPeers) {
        val remembered = Settings.tailscaleSSHRememberedUsernames
        val terminalTypes = Settings.tailscaleSSHRememberedTerminalTypes
        // A missing or blank saved username falls back to root, and a missing or blank terminal
        // type falls back to xterm-256color. The first Tailscale IP is used as the host, and the
        // peer's known host keys are passed along with it.
        sshSharedViewModel.setPendingSession(
            TailscaleSSHPresentedSession(
                endpointTag = endpointTag,
                displayName = peer.hostName,
                hostname = peer.tailscaleIPs.first(),
                username = remembered[peer.stableID]?.takeIf { it.isNotBlank() } ?: "root",
                terminalType = terminalTypes[peer.stableID]?.takeIf { it.isNotBlank() }
                    ?: "xterm-256color",
                hostKeys = peer.sshHostKeys,
            ),
        )
        // Quick-connect path: both the endpoint tag and the peer id are encoded as separate route
        // segments.
        navController.navigate("tools/tailscale/${Uri.encode(endpointTag)}/peer/${Uri.encode(peer.id)}/terminal")
    } else {
        // Other peers: same route prefix, ending in the ssh segment, and nothing is staged in the
        // view model.
        navController.navigate("tools/tailscale/${Uri.encode(endpointTag)}/peer/${Uri.encode(peer.id)}/ssh")
    }
}

/**
 * Used only as the bottom padding when showStatusBar is true; otherwise the bottom padding is 8dp.
 */
private val STATUS_BAR_CONTENT_PADDING = 74.dp
