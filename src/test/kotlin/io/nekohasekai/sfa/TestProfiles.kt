/*
 * Test helper that writes a minimal core configuration to app storage and registers it as the
 * selected local profile.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import java.io.File

/** Creates and selects a local profile whose configuration opens a mixed inbound on [port]. */
fun selectLocalProfile(name: String, port: Int = 20808): Profile {
    // One file per port, so profiles made with different ports in one test keep separate configs.
    val file = File(Application.application.filesDir, "configs/test-$port.json")
    file.parentFile!!.mkdirs()
    file.writeText(
        """{"inbounds":[{"type":"mixed","tag":"diagnostics","listen":"127.0.0.1","listen_port":$port}],
           "outbounds":[{"type":"vless","tag":"proxy","server":"127.0.0.1","server_port":443}]}""",
    )
    val typed = TypedProfile().apply { path = file.path }
    // select = true stores the new id in Settings.selectedProfile, so the latest call wins.
    return ProfileManager.create(Profile(name = name, typed = typed), select = true)
}
