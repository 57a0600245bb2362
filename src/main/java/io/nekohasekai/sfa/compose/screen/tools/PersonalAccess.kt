/*
 * Activates access with a personal code, keeps the returned device token sealed by an AES-GCM key
 * in the Android Keystore, checks the device state and installs two VPN profiles built from the
 * server's connection data. activate sends the code with a per-install ID and saves the token.
 * pull and install read that token back and send it as a bearer header through request, so they
 * only work after a successful activation. install has chooseServer pick an entrance by saved
 * choice, TCP connect time and reported load. It then builds a full and a split configuration with
 * buildConfig and writes them through installProfile, which reuses the profile IDs kept in
 * preferences.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import java.io.File
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * TCP connect time to host:port in milliseconds, or null when it does not connect within 1200 ms.
 * The setting serega.fixed.entrances points the built-in entrance addresses at another address.
 */
internal fun tcpConnectMs(host: String, port: Int): Long? {
    val fixed = host.startsWith("203.0.113.") || host.startsWith("2001:db8:")
    val started = System.nanoTime()
    return try {
        Socket().use { it.connect(InetSocketAddress(System.getProperty("serega.fixed.entrances")?.takeIf { fixed } ?: host, port), 1_200) }
        (System.nanoTime() - started) / 1_000_000L
    } catch (_: Exception) { null }
}

/**
 * One preferences file holds the sealed token, the installation ID and one profile ID per
 * entrance. Every network call here blocks, so callers must run these methods off the Android main
 * thread.
 */
internal class PersonalAccess(private val context: Context) {
    private val prefs = context.getSharedPreferences("serega_personal_access", Context.MODE_PRIVATE)

    // AES-GCM key held in the Android Keystore; it seals the device token stored in preferences.
    private fun secretKey(): SecretKey {
        // load(null) must run before the AndroidKeyStore can be queried. The key is looked up by
        // alias and generated only when absent, so every call after the first gets the same key,
        // even across restarts.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("serega-access-token-v1", null) as? SecretKey)?.let { return it }
        // The key is limited to GCM with no padding, which matches the "AES/GCM/NoPadding"
        // transformation used in saveToken and readToken; the Keystore rejects any other
        // transformation with this key.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                "serega-access-token-v1",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    private fun saveToken(token: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates a fresh one for each encryption. It must be
        // stored next to the ciphertext because decryption cannot work without it.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(token.toByteArray())
        // The IV and the ciphertext go into one edit so they are replaced together. apply writes
        // to disk in the background.
        prefs.edit()
            .putString("token_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("token_data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply()
    }

    private fun readToken(): String? {
        // If either stored value is missing, no token was ever saved, and the result is null
        // rather than an exception.
        val iv = prefs.getString("token_iv", null) ?: return null
        val data = prefs.getString("token_data", null) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the GCM tag length in bits. If the stored data was altered or sealed with another
        // key, doFinal throws instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        return String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)))
    }

    /**
     * Any failure to read the token, including a Keystore error, comes back as status 401 with an
     * empty body. That has the same shape as a server refusal, so callers only need to check the
     * status code. These calls use a different base URL from request's default.
     */
    fun room(method: String, path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val token = try { readToken() } catch (_: Exception) { null } ?: return 401 to JSONObject()
        return request(path, method, body, token, "https://api.access-service.example/access-call")
    }

    private fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        base: String = "https://api.access-service.example/access-api",
    ): Pair<Int, JSONObject> {
        // The path is appended to the base with no separator, so it must start with "/", as in
        // "/v1/device".
        val connection = URL("$base$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        // Redirects are not followed. A 3xx reply is returned as its own status, and the
        // Authorization header is never sent on to another location.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        return try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the reply. Connection failures
            // and timeouts throw out of request; only HTTP-level errors become status codes.
            val code = connection.responseCode
            Log.i("SeregaAccess", "stage=$method $path http=$code")
            // Bodies of replies outside 200..299 come from errorStream, which can be null. The
            // safe-call chain and orEmpty turn that case into an empty string.
            val response = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Blank or non-JSON bodies become an empty object, so callers can use opt* without
            // null checks. For example, a 502 reply with an HTML page yields (502, {}).
            code to (if (response.isBlank()) JSONObject() else try { JSONObject(response) } catch (_: JSONException) { JSONObject() })
        } finally { connection.disconnect() }
    }

    fun activate(code: String): AccessSubmit {
        // The code's format is checked before any network call, so a malformed code never reaches
        // the server.
        if (!SEREGA_ACCESS_CODE.matches(code)) return AccessSubmit.Failed("Проверьте формат кода.")
        // The installation ID is generated once and reused, so every activation from this install
        // sends the same ID.
        val installation = prefs.getString("installation_id", null) ?: UUID.randomUUID().also {
            prefs.edit().putString("installation_id", it.toString()).apply()
        }.toString()
        val (status, body) = request(
            "/v1/activate",
            method = "POST",
            body = json("code" to code, "installation_id" to installation, "platform" to "android"),
        )
        // interpretActivate decides from the status, the state and whether a token was present.
        // Anything other than Accepted is returned as is, and no token is saved.
        val pending = interpretActivate(status, body.optString("state"), body.optString("device_token").length > 0)
        if (pending != AccessSubmit.Accepted) return pending
        // CancellationException is rethrown so that coroutine cancellation is not reported as a
        // failed save. Keystore or encoding errors become a Failed result instead.
        return try {
            saveToken(body.optString("device_token"))
            AccessSubmit.Accepted
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            AccessSubmit.Failed("Не удалось сохранить подтверждение устройства.")
        }
    }

    fun pull(): AccessPull {
        val token = readToken() ?: return AccessPull.Failed("Сначала введите личный код.")
        val (status, body) = request("/v1/device", token = token)
        // 401 is checked before any other status so that a lost or rejected token leads to a
        // prompt to re-enter the code, not a generic status message.
        if (status == 401) return AccessPull.Failed("Доступ не найден. Введите код повторно.")
        if (status != 200) return AccessPull.Failed("Проверка доступа: ответ сервера $status.")
        // A missing state reads as "" through optString and ends in the unknown-status failure,
        // like any other unlisted value.
        return when (body.optString("state")) {
            "pending" -> AccessPull.Pending
            "revoked" -> AccessPull.Failed("Доступ отозван.")
            "expired" -> AccessPull.Failed("Срок доступа истёк.")
            "active" -> AccessPull.Active
            else -> AccessPull.Failed("Неизвестный статус доступа.")
        }
    }

    /**
     * This is a suspend function because installProfile is. It needs a 200 reply whose JSON
     * contains profiles.primary.
     */
    suspend fun install(): AccessPull {
        val token = readToken() ?: return AccessPull.Failed("Сначала введите личный код.")
        val (status, profileResponse) = request("/v1/profile", token = token)
        if (status != 200) return AccessPull.Failed("Профиль пока недоступен. Ответ сервера $status.")
        try {
            // getJSONObject throws JSONException when "profiles" or "primary" is missing; the
            // catch below turns that into a failure message.
            val chosen = chooseServer(
                profileResponse,
                profileResponse.getJSONObject("profiles").getJSONObject("primary"),
            )
            // The flag defaults to false, which selects the split profile. When it is true, the
            // full profile is selected instead.
            val splitOffConfirmed = context.getSharedPreferences("serega_ui", Context.MODE_PRIVATE)
                .getBoolean("split_off_confirmed", false)
            val fullConfiguration = buildConfig(chosen, splitDomains = false)
            // The split configuration with both domain and app rules is tried first. If Libbox
            // rejects it, a domain-only split is built instead, so a rejected package rule does
            // not block installation.
            val builtSplitConfiguration = buildConfig(chosen, splitDomains = true, splitApplications = true)
            val splitConfiguration = try {
                Libbox.checkConfig(builtSplitConfiguration)
                builtSplitConfiguration
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                buildConfig(chosen, splitDomains = true)
            }
            // The full profile is written before the split one. If the second write fails, the
            // first stays installed and the failure is still reported.
            installProfile("primary", "SEREGA · Нидерланды", fullConfiguration, select = splitOffConfirmed)
            installProfile("primary_split", "SEREGA · Нидерланды · Сплит", splitConfiguration, select = !splitOffConfirmed)
        } catch (error: ProfileStageException) {
            return AccessPull.Failed(error.userMessage)
        } catch (_: JSONException) {
            return AccessPull.Failed("Ответ сервера не содержит профиль.")
        }
        return AccessPull.Ready
    }

    /**
     * Returns a copy of primary with "server" replaced by the chosen host; the primary object
     * passed in is not modified.
     */
    private fun chooseServer(profileResponse: JSONObject, primary: JSONObject): JSONObject {
        val port = primary.optInt("port", 443)
        // A linked set drops duplicates and keeps first-seen order: server entrances first, then
        // the primary server, then the built-in list.
        val candidates = linkedSetOf<String>()
        fun add(host: String) {
            val clean = host.trim()
            // Only trimmed values of 1 to 253 characters made of letters, digits, dots, colons and
            // hyphens are kept. For example, " a.example " becomes "a.example", while "a b" and
            // the "" that optString returns for a missing field are dropped.
            if (clean.length in 1..253 && clean.matches(Regex("^[A-Za-z0-9.:-]+$"))) candidates += clean
        }
        profileResponse.optJSONArray("entrances")?.let { entrances ->
            for (index in 0 until entrances.length()) {
                // An entrance can be a plain string or an object with a "server" field; any other
                // element type is ignored.
                when (val item = entrances.opt(index)) {
                    is String -> add(item)
                    is JSONObject -> add(item.optString("server"))
                }
            }
        }
        add(primary.optString("server"))
        listOf("203.0.113.10", "203.0.113.11", "2001:db8::10", "2001:db8::11").forEach(::add)
        val removed = setOf("203.0.113.20", "203.0.113.21")
        val uiPrefs = context.getSharedPreferences("serega_ui", Context.MODE_PRIVATE)
        // The list for the UI leaves out removed hosts, is joined by newlines and is rewritten on
        // every call.
        uiPrefs.edit().putString("entrances", candidates.filterNot { it in removed }.joinToString("\n")).apply()
        val manual = uiPrefs.getString("entrance_choice", "auto").orEmpty()
        // If enumerating network interfaces throws, the device is treated as having no IPv6.
        val ipv6 = try {
            NetworkInterface.getNetworkInterfaces().toList().any { network ->
                network.isUp && network.inetAddresses.toList().any {
                    it is Inet6Address && !it.isLinkLocalAddress && !it.isLoopbackAddress
                }
            }
        } catch (_: Exception) { false }
        // IPv6 entrances are only usable when the device has a global IPv6 address.
        fun usable(host: String) = host !in removed && (!host.contains(':') || ipv6)
        // A manual choice is used only if it is a known candidate, usable, and accepts a TCP
        // connection within 1200 ms. Otherwise selection falls through to the automatic scoring
        // below instead of failing.
        if (manual != "auto" && manual in candidates && usable(manual)) {
            if (tcpConnectMs(manual, port) != null) return JSONObject(primary.toString()).put("server", manual)
        }
        val loads = connectionCounts()
        // The primary server is the starting pick, so it is kept when no candidate connects.
        var best = primary.optString("server")
        var bestScore = Long.MAX_VALUE
        candidates.filter(::usable).forEach { host ->
            val connectMs = tcpConnectMs(host, port)
            if (connectMs != null) {
                // Score: connect time in milliseconds plus the server-reported load.
                val score = connectMs + (loads[host] ?: 0)
                // Example: host A connects in 40 ms with load 100 and scores 140; host B connects
                // in 90 ms with no reported load and scores 90, so B wins. The strict comparison
                // means the earlier candidate wins a tie.
                if (score < bestScore) { best = host; bestScore = score }
            }
        }
        // If the pick is still unusable, for example an IPv6 primary on a device without IPv6, a
        // fixed IPv4 entrance is used.
        if (!usable(best)) best = "203.0.113.10"
        return JSONObject(primary.toString()).put("server", best)
    }

    /**
     * Uses short timeouts. Any network error, a non-2xx reply (inputStream throws) or bad JSON
     * gives an empty map, so scoring then counts every host's load as zero.
     */
    internal fun connectionCounts(): Map<String, Int> {
        val raw = try {
            val connection = URL("https://api.access-service.example/access-api/v1/entrance-load").openConnection() as HttpsURLConnection
            connection.connectTimeout = 1_500
            connection.readTimeout = 1_500
            connection.setRequestProperty("Accept", "application/json")
            connection.inputStream.use { it.bufferedReader().readText() }
        } catch (_: Exception) { return emptyMap() }
        return try {
            val loads = JSONObject(raw).optJSONObject("loads") ?: return emptyMap()
            buildMap {
                for (key in loads.keys()) {
                    // The -1 fallback drops values that are not integers. For example, 5 is kept,
                    // the string "7" is converted to 7 by optInt, and "n/a" is skipped.
                    val value = loads.optInt(key, -1)
                    if (value >= 0) put(key, value)
                }
            }
        } catch (_: Exception) { emptyMap() }
    }

    private suspend fun installProfile(
        entrance: String,
        name: String,
        configuration: String,
        select: Boolean,
    ) {
        try {
            // The configuration is validated before any file is touched, so a rejected
            // configuration leaves an existing profile unchanged.
            Libbox.checkConfig(configuration)
        } catch (_: Exception) {
            throw ProfileStageException("Не удалось проверить конфигурацию: $name.")
        }
        val configDirectory = File(context.filesDir, "configs").canonicalFile
        // 0 means no profile has been saved for this entrance.
        val savedId = prefs.getLong("profile_$entrance", 0L)
        val existing = savedId.takeIf { it != 0L }?.let { ProfileManager.get(it) }
        // An existing profile is reused only if its file sits directly in the configs directory,
        // compared by canonical path. Otherwise a new profile is created and the preferences key
        // is pointed at it.
        val existingFile = existing
            ?.takeIf { File(it.typed.path).parentFile?.canonicalFile == configDirectory }
            ?.let { File(it.typed.path) }
        if (existing == null || existingFile == null) {
            try {
                val typed = TypedProfile()
                typed.type = TypedProfile.Type.Local
                val profile = Profile(name = name, typed = typed)
                profile.userOrder = ProfileManager.nextOrder()
                val fileID = ProfileManager.nextFileID()
                configDirectory.mkdirs()
                val file = File(configDirectory, "$fileID.json")
                file.writeText(configuration)
                typed.path = file.path
                // The new profile's ID is stored so that the next install updates this profile
                // instead of creating another one.
                val created = ProfileManager.create(profile, select)
                prefs.edit().putLong("profile_$entrance", created.id).apply()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                throw ProfileStageException("Не удалось записать профиль.")
            }
            return
        }
        if (select) Settings.selectedProfile = existing.id
        // The file is rewritten only when it is missing or its contents differ, so an unchanged
        // configuration causes no write.
        if (!existingFile.exists() || existingFile.readText() != configuration) {
            configDirectory.mkdirs()
            // The temporary file is created in the same directory, so the move stays within one
            // filesystem and readers see either the old file or the complete new one.
            val temporaryFile = File.createTempFile("serega-profile-", ".json", configDirectory)
            try {
                temporaryFile.writeText(configuration)
                Files.move(
                    temporaryFile.toPath(),
                    existingFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                throw ProfileStageException("Не удалось записать профиль.")
            } finally {
                // After a successful move the temporary path no longer exists, so this delete only
                // matters when writing or moving failed.
                temporaryFile.delete()
            }
            // ProfileManager.update runs when the file changed or when the profile was just
            // selected; in any other case the profile is left alone.
            ProfileManager.update(existing)
        } else if (select) {
            ProfileManager.update(existing)
        }
    }

    // Generated once, like the installation ID; SpeedProbe answers the diagnostics inbound with it.
    internal fun diagnosticsPassword(): String = prefs.getString("diagnostics_password", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("diagnostics_password", it).apply() }

    private fun buildConfig(
        connection: JSONObject,
        splitDomains: Boolean,
        splitApplications: Boolean = false,
    ): String {
        // The tls object is shared by reference with the proxy outbound, so the reality entries
        // added later end up inside the outbound.
        val tls = json("enabled" to true, "server_name" to connection.getString("tlsServerName"))
        val proxy = json(
            "type" to "vless",
            "tag" to "proxy",
            "server" to connection.getString("server"),
            "server_port" to connection.getInt("port"),
            "uuid" to connection.getString("uuid"),
            "tls" to tls,
        )
        // Only "reality" and "ws" are accepted. Any other transport throws a
        // ProfileStageException, which install reports as a message.
        when (connection.getString("transport")) {
            "reality" -> {
                tls.put("utls", json("enabled" to true, "fingerprint" to "chrome"))
                tls.put("reality", json(
                    "enabled" to true,
                    "public_key" to connection.getString("publicKey"),
                    "short_id" to connection.getString("shortId"),
                ))
            }
            "ws" -> proxy.put("transport", json(
                "type" to "ws",
                "path" to connection.getString("path"),
                "headers" to json("Host" to connection.getString("tlsServerName")),
            ))
            else -> throw ProfileStageException("Сервер прислал неподдерживаемый тип подключения.")
        }
        // By default every DNS query goes out through the proxy outbound.
        val dnsServers = JSONArray().put(
            json("type" to "udp", "tag" to "remote-dns", "server" to "1.1.1.1", "detour" to "proxy"),
        )
        val dns = json("servers" to dnsServers, "final" to "remote-dns")
        val outbounds = JSONArray().put(proxy)
        val route = json(
            "auto_detect_interface" to true,
            "final" to "proxy",
            "default_domain_resolver" to "remote-dns",
        )
        if (splitDomains) {
            val baseline = context.assets.open("serega-split-baseline.json").use {
                JSONObject(it.bufferedReader().readText())
            }
            // The asset must be schema version 1 with both suffix lists non-empty; otherwise the
            // split build stops with a ProfileStageException.
            if (baseline.optInt("schemaVersion") != 1) {
                throw ProfileStageException("Не удалось собрать профиль сплита.")
            }
            val directSuffixes = baseline.getJSONArray("directDomainSuffix")
            val vpnAiSuffixes = baseline.getJSONArray("vpnAiDomainSuffix")
            if (directSuffixes.length() == 0 || vpnAiSuffixes.length() == 0) {
                throw ProfileStageException("Не удалось собрать профиль сплита.")
            }
            dns.put("reverse_mapping", true)
            dnsServers.put(json("type" to "udp", "tag" to "ru-dns", "server" to "77.88.8.8", "detour" to "direct-out"))
            // Rules run in order, so a domain in both lists resolves remotely. AAAA queries for
            // direct domains get an empty NOERROR answer, so those domains resolve to IPv4 only,
            // which matches the ipv4_only resolver and the IPv4 direct route.
            dns.put("rules", JSONArray()
                .put(json("domain_suffix" to vpnAiSuffixes, "action" to "route", "server" to "remote-dns"))
                .put(json(
                    "domain_suffix" to directSuffixes,
                    "query_type" to "AAAA",
                    "action" to "predefined",
                    "rcode" to "NOERROR",
                ))
                .put(json("domain_suffix" to directSuffixes, "action" to "route", "server" to "ru-dns")))
            outbounds.put(json(
                "type" to "direct",
                "tag" to "direct-out",
                "domain_resolver" to json("server" to "ru-dns", "strategy" to "ipv4_only"),
            ))
            route.put("default_domain_resolver", "remote-dns")
            // Sniffing comes first so that the domain rules below can match connections that were
            // opened by IP. After that, the package rule, the proxied suffixes and then the IPv4
            // direct suffixes are checked in order; all other traffic goes to the final proxy.
            val routeRules = JSONArray().put(json("action" to "sniff"))
            // The package rule is added only for the app-split variant, and only when the asset
            // provides a non-empty directPackage list.
            val directPackages = if (splitApplications) baseline.optJSONArray("directPackage") else null
            if (directPackages != null && directPackages.length() > 0) {
                routeRules.put(json(
                    "package_name" to directPackages,
                    "action" to "route",
                    "outbound" to "direct-out",
                ))
            }
            routeRules.put(json("domain_suffix" to vpnAiSuffixes, "action" to "route", "outbound" to "proxy"))
            routeRules.put(json(
                "domain_suffix" to directSuffixes,
                "ip_version" to 4,
                "action" to "route",
                "outbound" to "direct-out",
            ))
            route.put("rules", routeRules)
        }
        // Adds a TUN inbound with one IPv4 and one IPv6 address and strict automatic routing, plus
        // a mixed listener on loopback port 20808 tagged "diagnostics". Other apps can reach
        // loopback too, so the listener asks for this install's own password.
        return json(
            "log" to json("level" to "warn"),
            "dns" to dns,
            "inbounds" to JSONArray().put(json(
                "type" to "tun",
                "tag" to "tun-in",
                "address" to JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"),
                "auto_route" to true,
                "strict_route" to true,
                "stack" to "mixed",
            )).put(json("type" to "mixed", "tag" to "diagnostics", "listen" to "127.0.0.1", "listen_port" to 20808,
                "users" to JSONArray().put(json("username" to "diagnostics", "password" to diagnosticsPassword())))),
            "outbounds" to outbounds,
            "route" to route,
        ).toString()
    }
}
