/*
 * Compose UI tests of the tools hub, each starting from MainActivity and opening the hub through
 * its content description. They cover navigation into the speed test and network quality screens,
 * and the crash report list, where an unread file shows a badge that clears after opening. They
 * also check that endpoint and USB/IP rows are built from the selected profile's JSON. The last
 * test calls handleSSHNavigation directly on a bare NavHostController and checks which route it
 * picks and what pending session it leaves in the shared view model.
 */
package io.nekohasekai.sfa.compose.screen.tools

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.MainActivity
import io.nekohasekai.sfa.bg.CrashReportManager
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ToolsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tools() = rule.onNodeWithContentDescription("Инструменты").performClick()

    @Test
    fun entriesOpenTheirScreens() {
        tools()
        rule.onNodeWithText("СПИДТЕСТ").performClick()
        rule.onNodeWithText("Тест скорости").assertIsDisplayed()
        // Back returns to the hub, where the next entry is opened.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Качество сети").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Назад").assertIsDisplayed()
        rule.onNodeWithText("Качество сети").assertIsDisplayed()
    }

    @Test
    fun unreadReportOpensWithoutItsBadgeAndDeletes() {
        val dir = CrashReportManager.directory(rule.activity).apply { mkdirs() }
        // a.log has no .read companion and counts as unread, so the badge shows 1. b.log is marked
        // read by b.log.read, and the marker itself must not be listed.
        listOf("a.log", "b.log", "b.log.read").forEach { File(dir, it).writeText("report $it") }
        CrashReportManager.refresh(rule.activity) // as Application.onCreate does
        tools()
        // Matches only the hub row that also shows the badge count 1.
        rule.onNode(hasText("Отчёты о сбоях") and hasText("1")).performScrollTo().performClick()
        rule.onNodeWithText("b.log.read").assertDoesNotExist()
        rule.onNodeWithText("a.log").performClick()
        rule.onNodeWithText("report a.log").assertIsDisplayed()
        repeat(2) { rule.onNodeWithContentDescription("Назад").performClick() } // detail → list → hub
        // Opening a.log marked it read, so the badge is gone.
        rule.onNode(hasText("Отчёты о сбоях") and hasText("1")).assertDoesNotExist()
        rule.onNodeWithText("Отчёты о сбоях").performScrollTo().performClick()
        rule.onNodeWithText("a.log").performClick()
        // Deleting a.log leaves b.log in the list.
        rule.onNodeWithContentDescription("Удалить").performClick()
        rule.onNodeWithText("b.log").assertIsDisplayed()
        // b.log.read stays on disk; only a.log was removed.
        assertEquals(listOf("b.log", "b.log.read"), dir.list()!!.sorted())
    }

    @Test
    fun endpointAndUsbipRowsComeFromTheSelectedProfile() {
        val file = File(rule.activity.filesDir, "p.json")
        // One tailscale and two openvpn endpoints plus one usbip service. The expected labels are
        // Tailscale alone and each OpenVPN row with its tag.
        file.writeText(
            """{"endpoints":[{"type":"tailscale","tag":"ts"},{"type":"openvpn","tag":"ov"},{"type":"openvpn","tag":"ov2"}],""" +
                """"services":[{"type":"usbip","tag":"u"}]}""",
        )
        // typed.path points the profile at the JSON file, and select = true makes it the selected
        // profile.
        ProfileManager.create(Profile(name = "p").apply { typed.path = file.path }, select = true)
        tools()
        // The rows appear only after the profile is read, so the test waits for them.
        rule.waitUntil { rule.onAllNodes(hasText("USB/IP")).fetchSemanticsNodes().isNotEmpty() }
        listOf("Tailscale", "OpenVPN (ov)", "OpenVPN (ov2)").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("USB/IP").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Назад").assertIsDisplayed()
    }

    @Test
    fun quickConnectPeersGoToTheTerminalWithAPendingSession() {
        // The graph holds only a start route and the two possible targets, so the current route
        // after each call shows which branch was taken.
        val nav = NavHostController(rule.activity).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph("start") {
                composable("start") {}
                composable("tools/tailscale/{tag}/peer/{id}/ssh") {}
                composable("tools/tailscale/{tag}/peer/{id}/terminal") {}
            }
        }
        val shared = TailscaleSSHSharedViewModel()
        // The id n/1 contains a slash and the tag "ts a" a space; both must come back intact from
        // the route arguments.
        val peer = TailscalePeerData("n/1", "s1", "box", true, listOf("key"), listOf("100.64.0.2"))
        // With no quick-connect peers, navigation goes to the ssh screen and no session is left
        // pending.
        Settings.tailscaleSSHQuickConnectPeers = emptySet()
        handleSSHNavigation(nav, shared, peer, "ts a")
        assertEquals(listOf("tools/tailscale/{tag}/peer/{id}/ssh", null), listOf(nav.currentDestination?.route, shared.pendingSession.value))

        Settings.tailscaleSSHQuickConnectPeers = setOf("s1")
        Settings.tailscaleSSHRememberedUsernames = mapOf("s1" to "pi")
        // An empty remembered terminal type gives xterm-256color in the session, as asserted
        // below.
        Settings.tailscaleSSHRememberedTerminalTypes = mapOf("s1" to "")
        handleSSHNavigation(nav, shared, peer, "ts a")
        val entry = nav.currentBackStackEntry!!
        assertEquals("tools/tailscale/{tag}/peer/{id}/terminal", entry.destination.route)
        assertEquals(listOf("ts a", "n/1"), listOf("tag", "id").map { entry.arguments?.getString(it) })
        val session = shared.pendingSession.value!!
        assertEquals(listOf("100.64.0.2", "pi", "xterm-256color"), listOf(session.hostname, session.username, session.terminalType))
    }
}
