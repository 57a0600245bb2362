/*
 * Typed properties over the "settings" SharedPreferences file, each with its own key and default.
 * Getters read the preferences on every access, and setters write with apply(). A change is
 * therefore visible to the next read in the process at once, while the disk write happens in the
 * background. String sets are stored natively, and string maps are stored as the text of a JSON
 * object.
 */
package io.nekohasekai.sfa.database

import android.content.Context
import io.nekohasekai.sfa.Application
import org.json.JSONObject

object Settings {
    /**
     * A getter rather than a stored value, so each access asks the current Application instance
     * for the file.
     */
    private val prefs get() = Application.application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The elvis turns the platform-typed result of getString into a non-null String for callers.
     */
    private fun string(key: String, default: String) = prefs.getString(key, default) ?: default

    /**
     * Picks the putter by runtime type. selectedProfile passes a Long, so it goes through putLong
     * and matches its getLong read; an Int would go through putInt, and getLong would then throw
     * ClassCastException. Anything else, including the JSONObject from the map setters, is stored
     * as its toString text, for example {"a":"b"}.
     */
    private fun put(key: String, value: Any) = prefs.edit().apply {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()

    /**
     * Parses the stored JSON object into a map of its top-level keys, and JSONObject.getString
     * turns non-string values into text. A malformed stored string makes JSONObject throw
     * JSONException.
     */
    private fun map(key: String): Map<String, String> =
        JSONObject(string(key, "{}")).let { json -> json.keys().asSequence().associateWith { json.getString(it) } }

    /**
     * Holds -1 when no profile was ever selected. ProfileManager.create with select set writes the
     * new row id here.
     */
    var selectedProfile: Long
        get() = prefs.getLong("selected_profile", -1L)
        set(value) = put("selected_profile", value)

    var tailscaleSSHLightTheme: String
        get() = string("tailscale_ssh_light_theme", "Alabaster")
        set(value) = put("tailscale_ssh_light_theme", value)

    var tailscaleSSHDarkTheme: String
        get() = string("tailscale_ssh_dark_theme", "Afterglow")
        set(value) = put("tailscale_ssh_dark_theme", value)

    var tailscaleSSHLightConfig: String
        get() = string("tailscale_ssh_light_config", "")
        set(value) = put("tailscale_ssh_light_config", value)

    var tailscaleSSHDarkConfig: String
        get() = string("tailscale_ssh_dark_config", "")
        set(value) = put("tailscale_ssh_dark_config", value)

    var tailscaleSSHFontFollowTheme: Boolean
        get() = prefs.getBoolean("tailscale_ssh_font_follow_theme", true)
        set(value) = put("tailscale_ssh_font_follow_theme", value)

    var tailscaleSSHFontFamily: String
        get() = string("tailscale_ssh_font_family", "")
        set(value) = put("tailscale_ssh_font_family", value)

    var tailscaleSSHCustomFontPath: String
        get() = string("tailscale_ssh_custom_font_path", "")
        set(value) = put("tailscale_ssh_custom_font_path", value)

    var tailscaleSSHFontSize: Int
        get() = prefs.getInt("tailscale_ssh_font_size", 14)
        set(value) = put("tailscale_ssh_font_size", value)

    /**
     * The setter calls putStringSet directly, because put would store the set as its toString
     * text.
     */
    var tailscaleSSHQuickConnectPeers: Set<String>
        get() = prefs.getStringSet("tailscale_ssh_quick_connect_peers", emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet("tailscale_ssh_quick_connect_peers", value).apply()

    /**
     * The setter stores the map as JSON text, and the getter parses it back with map().
     */
    var tailscaleSSHRememberedUsernames: Map<String, String>
        get() = map("tailscale_ssh_remembered_usernames")
        set(value) = put("tailscale_ssh_remembered_usernames", JSONObject(value))

    var tailscaleSSHRememberedTerminalTypes: Map<String, String>
        get() = map("tailscale_ssh_remembered_terminal_types")
        set(value) = put("tailscale_ssh_remembered_terminal_types", JSONObject(value))

    var perAppProxyEnabled: Boolean
        get() = prefs.getBoolean("per_app_proxy_enabled", false)
        set(value) = put("per_app_proxy_enabled", value)

    var perAppProxyList: Set<String>
        get() = prefs.getStringSet("per_app_proxy_list", emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet("per_app_proxy_list", value).apply()
}
