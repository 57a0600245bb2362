/*
 * Drives checkRootAndEnablePerAppProxy against a temporary shell script used in place of the `su`
 * command, for three cases: no root, root, and root in managed mode. Each call gets Compose state
 * holders for the dialog, the switch and the scanning flag, a managed flag, and a collector of
 * ApplyServiceChange modes. The tests then check those holders together with the persisted
 * Settings. check runs inside runBlocking and hands over that scope, so it returns only after the
 * work launched in it finishes.
 */
package io.nekohasekai.sfa.compose.screen.settings

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.compose.base.UiEvent
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.vendor.PackageQueryManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class RootCheckTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val dialog = mutableStateOf(true)
    private val enabled = mutableStateOf(false)
    private val scanning = mutableStateOf(false)
    /**
     * Collects every mode passed to the first callback; an empty list means no service change was
     * requested.
     */
    private val applied = mutableListOf<UiEvent.ApplyServiceChange.Mode>()

    /** Idling runs Compose's pending snapshot apply; left queued, later tests never recompose. */
    @After
    fun restore() {
        // Puts the command name back so later tests do not run a deleted script.
        PackageQueryManager.su = "su"
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Points the check at a `su` script that prints [output] and exits with [code]. */
    private fun check(output: String, code: Int, managed: Boolean) = runBlocking {
        // The script echoes the given output and exits with the given code. setExecutable lets it
        // run as a command, and deleteOnExit removes it when the JVM ends.
        PackageQueryManager.su = File.createTempFile("fake-su", "").apply {
            writeText("#!/bin/sh\necho '$output'\nexit $code\n")
            setExecutable(true)
            deleteOnExit()
        }.path
        // `this` is the runBlocking scope, so anything the check launches must complete before
        // check returns.
        checkRootAndEnablePerAppProxy({ applied += it }, context, dialog, enabled, mutableStateOf(managed), this, scanning)
    }

    @Test
    fun withoutRootTheSettingStaysOff() {
        Settings.perAppProxyEnabled = false
        // The script exits 1 with a denial message: the dialog closes, the switch and the setting
        // stay off, a toast is shown, and no reload is requested.
        check("su: permission denied", 1, managed = false)
        assertEquals(listOf(false, false, false), listOf(dialog.value, enabled.value, Settings.perAppProxyEnabled))
        assertEquals("Нет доступа root", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), applied)
    }

    @Test
    fun withRootItEnablesDropsGoneAppsAndReloads() {
        // gone.app is expected to be pruned from the list, while the test's own package survives.
        Settings.perAppProxyList = setOf("gone.app", context.packageName)
        // The script exits 0 with root output: the dialog closes, the switch and setting turn on,
        // and exactly one Reload is requested.
        check("uid=0(root) gid=0(root)", 0, managed = false)
        assertEquals(listOf(false, true, true), listOf(dialog.value, enabled.value, Settings.perAppProxyEnabled))
        assertEquals(setOf(context.packageName), Settings.perAppProxyList)
        assertEquals(listOf(UiEvent.ApplyServiceChange.Mode.Reload), applied)
    }

    @Test
    fun withRootInManagedModeItScansTheUserAppsFirst() {
        Settings.perAppProxyList = emptySet()
        // Managed mode starts from an empty list. After the check the list holds the test package,
        // scanning is back to false, and one Reload is requested.
        check("uid=0(root) gid=0(root)", 0, managed = true)
        assertEquals(setOf(context.packageName), Settings.perAppProxyList)
        assertEquals(false, scanning.value)
        assertEquals(listOf(UiEvent.ApplyServiceChange.Mode.Reload), applied)
    }
}
