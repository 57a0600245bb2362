// Stand-in for the access and call service at api.access-service.example, written from the app's
// callers (PersonalAccess, SeregaAccessSession, SeregaCallModel). It keeps real state: issued codes
// with device limits, failed attempts per installation, device tokens and states, entrance loads,
// call addresses, rings, rooms, signal mailboxes and TURN credentials. StubServer feeds it requests.
package stubserver

import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Reply(val status: Int, val body: JSONObject = JSONObject())

private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } })

private fun fault(status: Int, error: String) = Reply(status, JSONObject().put("error", error))

object StubState {
    const val API_HOST = "api.access-service.example"
    const val ATTEMPT_LIMIT = 5
    const val ROOM_MAX = 10
    const val ONLINE_MS = 10_000L
    const val PORT = 443

    /** The first entrance is the main one; the second answers only if something listens there. */
    val entrances = listOf("127.0.0.1", "127.0.0.2")

    private val states = setOf("pending", "active", "revoked", "expired")
    private val six = Regex("^[A-Z0-9]{6}$")
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()
    private val realityKey = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded.takeLast(32).toByteArray())
    private val shortId = hex(4)
    private val turnSecret = ByteArray(32).also { random.nextBytes(it) }

    private class Code(val limit: Int) {
        val devices = mutableListOf<Device>()
    }

    private class Device(val token: String, val installation: String, var state: String, var activeAt: Long, val entrance: String) {
        val uuid = UUID.randomUUID().toString()
        val signalId = hex(8)
        var address: String? = null
        var lastSeen = 0L
        var ringRoom: Room? = null
        var ringFrom: Device? = null
        var declined = false
        var room: Room? = null
        val mailbox = mutableListOf<JSONObject>()

        /** A pending device turns active once its pending time has passed. */
        fun current(): String {
            if (state == "pending" && System.currentTimeMillis() >= activeAt) state = "active"
            return state
        }
    }

    private class Room(val code: String) {
        val members = linkedSetOf<Device>()
    }

    class Update(val versionCode: Int, val versionName: String, val size: Long) {
        val file get() = "serega-$versionCode.apk"
    }

    private val codes = HashMap<String, Code>()
    private val failures = HashMap<String, Int>()
    private val devices = HashMap<String, Device>()
    private val addresses = HashMap<String, Device>()
    private val rooms = HashMap<String, Room>()
    private var pendingMs = 0L
    private var transport = ""
    @Volatile var update = Update(2, "1.1", 0)
        private set

    init { reset() }

    @Synchronized fun reset(): Reply {
        listOf(codes, failures, devices, addresses, rooms).forEach { it.clear() }
        pendingMs = System.getProperty("stub.pending.ms", "5000").toLong()
        transport = System.getProperty("stub.transport", "reality")
        update = Update(2, "1.1", 512 * 1024L)
        return ok()
    }

    @Synchronized fun issueCode(limit: Int): String {
        val code = "SV-" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(33).also { random.nextBytes(it) })
        codes[code] = Code(limit)
        return code
    }

    /** Access API, paths after /access-api. */
    @Synchronized fun access(method: String, path: String, body: JSONObject, token: String?): Reply = when ("$method $path") {
        "POST /v1/activate" -> activate(body)
        "GET /v1/device" -> devices[token]?.let { ok("state" to it.current()) } ?: fault(401, "token")
        "GET /v1/profile" -> active(token) { profile(it) }
        "GET /v1/entrance-load" -> ok("loads" to JSONObject(entrances.associateWith { load(it) }))
        "GET /v1/app-update" -> ok(
            "versionCode" to update.versionCode,
            "versionName" to update.versionName,
            "url" to "https://$API_HOST/access-api/v1/app-update/files/${update.file}",
        )
        else -> fault(404, "not_found")
    }

    /** Call API, paths after /access-call; every call needs the token of an active device. */
    @Synchronized fun call(method: String, path: String, body: JSONObject, token: String?): Reply = active(token) { device ->
        when ("$method $path") {
            "GET /v1/address" -> address(device)
            "POST /v1/ring" -> ring(device, body.optString("code").trim().uppercase())
            "POST /v1/address/answer" -> answer(device)
            "POST /v1/address/decline" -> decline(device)
            "POST /v1/rooms" -> enter(device, newRoom())
            "POST /v1/rooms/join" -> join(device, body.optString("code").trim().uppercase())
            "POST /v1/rooms/leave" -> if (device.room == null) fault(404, "room") else { leave(device); ok() }
            "GET /v1/rooms/current" -> device.room?.let(::roomReply) ?: fault(404, "room")
            "GET /v1/signal" -> ok("messages" to JSONArray(device.mailbox.toList())).also { device.mailbox.clear() }
            "POST /v1/signal" -> signal(device, body.opt("body") as? String)
            "GET /v1/turn" -> turn(device)
            else -> fault(404, "not_found")
        }
    }

    /** Admin endpoints, paths after /stub-admin. */
    @Synchronized fun admin(method: String, path: String, body: JSONObject): Reply = when ("$method $path") {
        "POST /codes" -> body.optInt("limit", 1).let { if (it < 1) fault(400, "limit") else ok("code" to issueCode(it), "limit" to it) }
        "POST /state" -> setState(body.optString("state"), body.optString("code"), body.optString("token"))
        "POST /pending" -> body.optLong("ms", -1).let { if (it < 0) fault(400, "ms") else { pendingMs = it; ok("ms" to it) } }
        "POST /transport" -> body.optString("transport").let {
            if (it != "reality" && it != "ws") fault(400, "transport") else { transport = it; ok("transport" to it) }
        }
        "POST /app-update" -> {
            val versionCode = body.optInt("versionCode", -1)
            val name = body.optString("versionName")
            val size = body.optLong("size", update.size)
            if (versionCode < 0 || name.isEmpty() || size < 0) fault(400, "app-update")
            else { update = Update(versionCode, name, size); ok("versionCode" to versionCode, "versionName" to name, "size" to size) }
        }
        "POST /reset" -> reset()
        else -> fault(404, "not_found")
    }

    private fun active(token: String?, block: (Device) -> Reply): Reply {
        val device = devices[token ?: ""] ?: return fault(401, "token")
        return if (device.current() == "active") block(device) else fault(403, "not_active")
    }

    private fun activate(body: JSONObject): Reply {
        val installation = body.optString("installation_id")
        if (installation.isEmpty()) return fault(400, "installation_id")
        if ((failures[installation] ?: 0) >= ATTEMPT_LIMIT) return fault(429, "attempts")
        val code = codes[body.optString("code").trim()]
        // The same installation activating the same code again gets its device back, not a new slot.
        val device = code?.devices?.firstOrNull { it.installation == installation }
            ?: code?.takeIf { it.devices.size < it.limit }?.let {
                val now = System.currentTimeMillis()
                Device(token(), installation, if (pendingMs == 0L) "active" else "pending", now + pendingMs, entrances.minBy(::load))
                    .also { device -> it.devices += device; devices[device.token] = device }
            }
        val state = device?.current()
        if (device == null || (state != "pending" && state != "active")) {
            failures[installation] = (failures[installation] ?: 0) + 1
            return fault(403, if (code == null) "unknown" else state ?: "limit")
        }
        return Reply(if (state == "active") 200 else 202, JSONObject().put("state", state).put("device_token", device.token))
    }

    private fun setState(state: String, code: String, token: String): Reply {
        if (state !in states) return fault(400, "state")
        val targets = codes[code]?.devices ?: listOfNotNull(devices[token])
        if (targets.isEmpty()) return fault(404, "device")
        targets.forEach {
            it.state = state
            it.activeAt = System.currentTimeMillis() + pendingMs
            if (state != "active") leave(it)
        }
        return ok("changed" to targets.size)
    }

    /** Devices that are pending or active count toward the load of the entrance they were given. */
    private fun load(entrance: String) = devices.values.count { it.entrance == entrance && it.current().let { s -> s == "pending" || s == "active" } }

    private fun profile(device: Device): Reply {
        val primary = JSONObject()
            .put("server", device.entrance)
            .put("port", PORT)
            .put("uuid", device.uuid)
            .put("tlsServerName", API_HOST)
            .put("transport", transport)
        if (transport == "reality") primary.put("publicKey", realityKey).put("shortId", shortId) else primary.put("path", "/ws")
        val list = JSONArray()
        entrances.forEachIndexed { index, entrance -> list.put(if (index == 0) entrance else JSONObject().put("server", entrance)) }
        return ok("profiles" to JSONObject().put("primary", primary), "entrances" to list)
    }

    private fun address(device: Device): Reply {
        device.lastSeen = System.currentTimeMillis()
        val address = device.address ?: newCode(addresses.keys).also { addresses[it] = device; device.address = it }
        val reply = ok("address" to address, "peer" to device.signalId, "incoming" to ringing(device), "declined" to device.declined)
        device.declined = false
        return reply
    }

    /** A ring stays valid while its room exists and the caller is still in it. */
    private fun ringing(device: Device): Boolean {
        val room = device.ringRoom
        if (room != null && rooms[room.code] === room && device.ringFrom in room.members) return true
        device.ringRoom = null
        device.ringFrom = null
        return false
    }

    private fun ring(device: Device, target: String): Reply {
        val callee = addresses[target]
        return when {
            !six.matches(target) -> fault(400, "code")
            callee === device -> fault(400, "self")
            callee == null -> fault(404, "unknown")
            callee.current() != "active" || System.currentTimeMillis() - callee.lastSeen > ONLINE_MS -> fault(409, "offline")
            callee.room != null || ringing(callee) -> fault(409, "busy")
            else -> {
                val room = newRoom()
                device.declined = false
                callee.ringRoom = room
                callee.ringFrom = device
                enter(device, room)
            }
        }
    }

    private fun answer(device: Device): Reply {
        if (!ringing(device)) return fault(404, "ring")
        val room = device.ringRoom!!
        if (room.members.size >= ROOM_MAX) return fault(409, "full")
        device.ringRoom = null
        device.ringFrom = null
        return enter(device, room)
    }

    private fun decline(device: Device): Reply {
        if (!ringing(device)) return fault(404, "ring")
        device.ringFrom!!.declined = true
        device.ringRoom = null
        device.ringFrom = null
        return ok()
    }

    private fun join(device: Device, code: String): Reply {
        if (!six.matches(code)) return fault(400, "code")
        val room = rooms[code] ?: return fault(404, "room")
        if (device !in room.members && room.members.size >= ROOM_MAX) return fault(409, "full")
        return enter(device, room)
    }

    /** Moves the device into the room, leaving the room it was in before. */
    private fun enter(device: Device, room: Room): Reply {
        if (device.room !== room) leave(device)
        room.members += device
        device.room = room
        rooms[room.code] = room
        return roomReply(room)
    }

    private fun leave(device: Device) {
        val room = device.room ?: return
        room.members -= device
        device.room = null
        device.mailbox.clear()
        if (room.members.isEmpty()) rooms.remove(room.code)
    }

    private fun roomReply(room: Room) = ok("code" to room.code, "count" to room.members.size, "max" to ROOM_MAX)

    private fun newRoom() = Room(newCode(rooms.keys))

    private fun signal(device: Device, text: String?): Reply {
        if (text == null) return fault(400, "body")
        val room = device.room ?: return fault(404, "room")
        val others = room.members.filter { it !== device }
        others.forEach { it.mailbox += JSONObject().put("peer", device.signalId).put("body", text) }
        return ok()
    }

    /** Time-limited TURN credentials: username "expiry:signalId", password HMAC-SHA1 of it. */
    private fun turn(device: Device): Reply {
        val username = "${System.currentTimeMillis() / 1000 + 86_400}:${device.signalId}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
        val password = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        val urls = JSONArray().put("turn:127.0.0.1:3478?transport=udp").put("turn:127.0.0.1:3478?transport=tcp")
        return ok("urls" to urls, "username" to username, "password" to password)
    }

    private fun newCode(taken: Set<String>): String {
        while (true) {
            val code = String(CharArray(6) { ALPHABET[random.nextInt(ALPHABET.length)] })
            if (code !in taken) return code
        }
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
