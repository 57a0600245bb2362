// Stand-in for the VPN core's mobile library entry point (the real one is native code): checks
// the configurations the app writes, formats byte counts and creates a local proxy service.
package io.nekohasekai.libbox

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Libbox {
    private val units = listOf("B", "KB", "MB", "GB", "TB", "PB", "EB")

    /** Throws an Exception naming the first problem found in the configuration. */
    @JvmStatic
    fun checkConfig(configContent: String) {
        parseConfig(configContent)
    }

    /** 1024-based, e.g. "0 B", "1023 B", "1.0 KB", "1.5 MB". */
    @JvmStatic
    fun formatBytes(length: Long): String {
        if (length < 1024) return "$length B"
        var value = length / 1024.0
        var unit = 1
        // 1023.95 and above would print as "1024.0", so it moves to the next unit instead.
        while (value >= 1023.95 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }

    @JvmStatic
    fun newService(configContent: String): BoxService {
        val inbounds = parseConfig(configContent).filter { it.opt("type") == "mixed" }.map {
            val users = it.optJSONArray("users") ?: JSONArray()
            val logins = List(users.length()) { i -> users.getJSONObject(i).run { optString("username") + ":" + optString("password") } }
            MixedInbound(it.getString("tag"), (it.opt("listen") as? String) ?: "127.0.0.1", it.getInt("listen_port"), logins.toSet())
        }
        return BoxService(inbounds)
    }

    /** Returns the inbound objects of a valid configuration. */
    private fun parseConfig(content: String): List<JSONObject> {
        val root = try {
            JSONObject(content)
        } catch (error: JSONException) {
            throw Exception("configuration is not a JSON object: ${error.message}")
        }
        val inbounds = taggedList(root, "inbounds")
        val outboundTags = taggedList(root, "outbounds").map { it.getString("tag") }.toSet()
        inbounds.filter { it.opt("type") == "mixed" }.forEach { inbound ->
            val port = inbound.opt("listen_port") as? Int
            if (port == null || port !in 1..65535) {
                throw Exception("inbound \"${inbound.getString("tag")}\": listen_port must be 1..65535")
            }
        }
        fun requireOutbound(tag: Any?, where: String) {
            if (tag !in outboundTags) throw Exception("$where: outbound not found: $tag")
        }
        root.optJSONObject("route")?.let { route ->
            if (route.has("final")) requireOutbound(route.opt("final"), "route.final")
            val rules = route.optJSONArray("rules")
            for (index in 0 until (rules?.length() ?: 0)) {
                val rule = rules!!.optJSONObject(index) ?: throw Exception("route.rules[$index] is not an object")
                if (rule.has("outbound")) requireOutbound(rule.opt("outbound"), "route.rules[$index]")
            }
        }
        val servers = root.optJSONObject("dns")?.optJSONArray("servers")
        for (index in 0 until (servers?.length() ?: 0)) {
            val server = servers!!.optJSONObject(index) ?: throw Exception("dns.servers[$index] is not an object")
            if (server.has("detour")) requireOutbound(server.opt("detour"), "dns.servers[$index].detour")
        }
        return inbounds
    }

    /** Checks that root[key] is a non-empty array of objects with a type and a unique tag. */
    private fun taggedList(root: JSONObject, key: String): List<JSONObject> {
        val array = root.opt(key) as? JSONArray
        if (array == null || array.length() == 0) throw Exception("\"$key\" must be a non-empty array")
        val tags = mutableSetOf<String>()
        return (0 until array.length()).map { index ->
            val item = array.optJSONObject(index) ?: throw Exception("$key[$index] is not an object")
            if ((item.opt("type") as? String).isNullOrEmpty()) throw Exception("$key[$index]: missing type")
            val tag = item.opt("tag") as? String
            if (tag.isNullOrEmpty()) throw Exception("$key[$index]: missing tag")
            if (!tags.add(tag)) throw Exception("$key[$index]: duplicate tag \"$tag\"")
            item
        }
    }
}
