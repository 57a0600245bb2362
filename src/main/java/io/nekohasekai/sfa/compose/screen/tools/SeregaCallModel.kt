/*
 * Runs a room-based call against a server through rooms.room, which returns a status and a JSON
 * body. While the VPN flag is up, a heartbeat roughly every three seconds refreshes the own
 * address, the peer and the incoming flag. ring, answer, create and join go through act(), which
 * sets busy and runs the request on the IO dispatcher; a successful reply passes to enter().
 * enter() starts a one-second poll that refreshes the room, feeds signalling messages to
 * SeregaCallLink and closes the room on 404 or when the VPN drops. media() fetches relay
 * credentials and starts SeregaCallLink, whose outgoing payloads are posted back to the signal
 * endpoint; leave() is the shared teardown.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Call and room state for the call screen. Every call action requires
 * the VPN to be up.
 */
class SeregaCallModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every server call below goes through room(method, path, body) and is destructured into a
     * status and a JSON body; where runCatching supplies the default, a thrown error becomes
     * status 0 with an empty object.
     */
    private val rooms = PersonalAccess(app)

    /**
     * An empty code means no room is open; the poll loop, media() and leave() all branch on it.
     */
    var code by mutableStateOf("")
        private set
    var count by mutableStateOf(0)
        private set
    var max by mutableStateOf(10)
        private set
    var note by mutableStateOf("")
        private set
    /**
     * Set and cleared only by act(), so ring, answer, create and join cannot overlap.
     */
    var busy by mutableStateOf(false)
        private set
    var ownCode by mutableStateOf("")
        private set
    var incoming by mutableStateOf(false)
        private set

    /** True while the caller waits for the callee to take the call. */
    var waiting by mutableStateOf(false)
        private set
    var micOn by mutableStateOf(true)
    var cameraOn by mutableStateOf(true)

    private var poll: Job? = null
    private var beat: Job? = null
    /**
     * Both loops read this on each pass, so setting it false ends them on their next tick even
     * before cancellation.
     */
    private var vpnUp = false

    /** The address heartbeat runs only while the VPN is up. */
    fun vpn(up: Boolean) {
        vpnUp = up
        if (up) {
            // A new heartbeat is launched only when none is running, so repeated vpn(true) calls
            // don't stack loops.
            if (beat == null || beat?.isActive != true) {
                beat = viewModelScope.launch {
                    while (isActive && vpnUp) {
                        heartbeat()
                        delay(3000)
                    }
                }
            }
        } else {
            beat?.cancel()
            incoming = false
            // With a room open, leave() stops the link and also sends the leave request; otherwise
            // only the link is stopped.
            if (code.isNotEmpty()) leave(false, "VPN выключен, звонок закрыт.")
            else SeregaCallLink.stop()
        }
    }

    /** Call someone by their 6-character address. */
    fun ring(raw: String) {
        // Example: " ab 12 c3" becomes "AB12C3", six characters, so it is accepted.
        val normalized = raw.uppercase().filterNot { it.isWhitespace() }
        if (!vpnUp || busy) return
        if (normalized.length != 6) {
            note = "Код звонка — шесть знаков."
            return
        }
        act {
            val (status, body) = rooms.room("POST", "/v1/ring", JSONObject().put("code", normalized))
            // A 200 reply without a six-character code is treated as a failure, so enter() only
            // sees a code it can store.
            if (status == 200 && body.optString("code").length == 6) {
                // Stays true until the poll sees two or more participants.
                waiting = true
                enter(body)
            } else {
                fail(status, body)
            }
        }
    }

    fun answer() {
        if (!vpnUp || busy) return
        act {
            // No code is sent; the room to enter comes back in the reply body.
            val (status, body) = rooms.room("POST", "/v1/address/answer", JSONObject())
            if (status == 200 && body.optString("code").length == 6) {
                incoming = false
                waiting = false
                enter(body)
            } else {
                fail(status, body)
            }
        }
    }

    fun decline() {
        // Cleared at once; the decline request runs in the background and any failure is ignored.
        incoming = false
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { rooms.room("POST", "/v1/address/decline", JSONObject()) }
        }
    }

    fun create() {
        if (!vpnUp || busy) return
        waiting = false
        act {
            val (status, body) = rooms.room("POST", "/v1/rooms", JSONObject())
            // Only the status is passed to fail(), so the error-specific branches never match
            // here; a 404 gives the generic no-such-room text.
            if (status == 200 && body.optString("code").length == 6) enter(body) else fail(status)
        }
    }

    fun join(raw: String) {
        if (!vpnUp || busy) return
        waiting = false
        val normalized = raw.uppercase().filterNot { it.isWhitespace() }
        if (normalized.length != 6) { note = "Код комнаты — шесть знаков."; return }
        act {
            val (status, body) = rooms.room("POST", "/v1/rooms/join", JSONObject().put("code", normalized))
            if (status == 200 && body.optString("code").length == 6) enter(body) else fail(status)
        }
    }

    /**
     * quiet suppresses the closing note. The leave request goes out only if a room was open, so a
     * second call sends nothing.
     */
    fun leave(quiet: Boolean = false, closed: String = "Звонок завершён.") {
        val had = code.isNotEmpty()
        // The poll is cancelled first so that no later tick refreshes room state after it is
        // cleared.
        poll?.cancel()
        SeregaCallLink.stop()
        SeregaCallText.stop()
        code = ""
        waiting = false
        if (had) {
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { rooms.room("POST", "/v1/rooms/leave", JSONObject()) }
            }
        }
        if (had && !quiet) note = closed
    }

    private suspend fun heartbeat() {
        val (status, body) = withContext(Dispatchers.IO) {
            // Any thrown error maps to status 0, which the next line drops, keeping the previous
            // values.
            runCatching { rooms.room("GET", "/v1/address") }.getOrDefault(0 to JSONObject())
        }
        if (status != 200) return
        // Each field falls back to its current value, so an absent field leaves ownCode or peer
        // unchanged.
        ownCode = body.optString("address", ownCode)
        peer = body.optString("peer", peer)
        // Incoming is raised only while no room is open.
        incoming = body.optBoolean("incoming") && code.isEmpty()
        if (body.optBoolean("declined") && code.isNotEmpty()) {
            leave(false, "Звонок отклонён.")
        }
    }

    var peer by mutableStateOf("")
        private set

    /**
     * Starts the call link once a room is open and the microphone is
     * allowed; stops it otherwise.
     */
    fun media(mic: Boolean, camera: Boolean) {
        micOn = mic
        cameraOn = camera
        // A link starts only when a room is open and the microphone is allowed.
        if (code.isEmpty() || !mic) {
            if (code.isNotEmpty() && !mic) SeregaCallLink.voice = "Разрешите микрофон, иначе собеседник вас не услышит."
            if (!mic) SeregaCallLink.stop()
            return
        }
        viewModelScope.launch {
            // The peer code arrives with a heartbeat; wait briefly for it.
            var peerCode = peer
            var waited = 0
            // Polls up to five times, 400 ms apart (about two seconds); if peer is still empty,
            // the link starts with an empty peer code.
            while (peerCode.isEmpty() && waited < 5) { delay(400); peerCode = peer; waited++ }
            val (status, body) = withContext(Dispatchers.IO) {
                runCatching { rooms.room("GET", "/v1/turn") }.getOrDefault(0 to JSONObject())
            }
            if (status != 200) {
                // Tell the user the relay did not answer.
                SeregaCallLink.voice = "Голос пока не включился. Ретранслятор не ответил."
                return@launch
            }
            // A missing urls array yields an empty list rather than null.
            val urls = body.optJSONArray("urls")?.let { a ->
                List(a.length()) { a.optString(it) }
            }.orEmpty()
            SeregaCallLink.start(
                getApplication(), peerCode, urls,
                body.optString("username"), body.optString("password"),
                camera,
            ) { payload ->
                viewModelScope.launch(Dispatchers.IO) {
                    runCatching {
                        rooms.room("POST", "/v1/signal", JSONObject().put("body", payload))
                    }
                }
            }
            SeregaCallText.prepareHearing(getApplication())
        }
    }

    /**
     * Each toggle flips the local flag and passes the new value to the link.
     */
    fun toggleMic() { micOn = !micOn; SeregaCallLink.setMic(micOn) }

    fun toggleCamera() { cameraOn = !cameraOn; SeregaCallLink.setCamera(cameraOn) }

    /**
     * busy is set on the caller's thread before launch. The finally block clears it on success, on
     * exception (which only sets a generic note) and on cancellation.
     */
    private fun act(block: () -> Unit) {
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: Exception) {
                note = "Комната не ответила."
            } finally {
                busy = false
            }
        }
    }

    private fun enter(body: JSONObject) {
        // getString throws when the field is absent; every caller checks for a six-character code
        // first.
        code = body.getString("code")
        count = body.optInt("count", 1)
        max = body.optInt("max", 10)
        note = ""
        poll?.cancel()
        poll = viewModelScope.launch {
            // The loop ends when code is cleared by leave() or by the 404 branch, or when the job
            // is cancelled.
            while (isActive && code.isNotEmpty()) {
                delay(1000)
                // The tunnel is down; close the room quietly.
                if (!vpnUp) {
                    leave(true, "VPN выключен, комната закрыта.")
                    break
                }
                // The room and signal fetches run one after the other on each tick, and each maps
                // its own failure to status 0.
                val (status, body) = withContext(Dispatchers.IO) {
                    runCatching { rooms.room("GET", "/v1/rooms/current") }
                        .getOrDefault(0 to JSONObject())
                }
                // Fetch pending signalling messages on the same tick.
                val (sigStatus, sig) = withContext(Dispatchers.IO) {
                    runCatching { rooms.room("GET", "/v1/signal") }.getOrDefault(0 to JSONObject())
                }
                if (sigStatus == 200) {
                    sig.optJSONArray("messages")?.let { a ->
                        for (i in 0 until a.length()) {
                            val m = a.optJSONObject(i) ?: continue
                            SeregaCallLink.incoming(m.optString("peer"), m.optString("body"))
                        }
                    }
                }
                // Greet the peer once someone else is in the room.
                if (count >= 2) SeregaCallLink.hello()
                when (status) {
                    // Status 0 keeps the room on screen; other unlisted statuses change nothing.
                    0 -> note = "Офис не ответил. Комната на экране сохранена."
                    200 -> {
                        code = body.optString("code", code)
                        count = body.optInt("count", count)
                        max = body.optInt("max", max)
                        // A second participant means the call was answered.
                        if (count >= 2) waiting = false
                    }
                    404 -> {
                        // The server reports the room gone, so state is cleared locally without
                        // sending a leave request.
                        code = ""
                        SeregaCallLink.stop()
                        SeregaCallText.stop()
                        note = "Комната закрыта."
                        break
                    }
                    else -> { }
                }
            }
        }
    }

    private fun fail(status: Int, body: JSONObject = JSONObject()) {
        // An absent error field gives an empty string, so only the plain per-status texts can
        // match.
        val error = body.optString("error")
        // Branches are tried in order, so the specific error checks come before the bare status.
        // Example: 409 with "busy" picks the busy text, while 409 with any other error falls
        // through to the room-full text.
        note = when {
            status == 0 -> "Комната не ответила."
            status == 401 -> "Сначала активируйте личный код."
            status == 403 -> "Устройство ещё не включено. Подождите около минуты и откройте звонок снова."
            status == 400 && error == "self" -> "Это код этого же телефона."
            status == 400 -> "Код — шесть знаков."
            status == 404 && error == "unknown" -> "Такого кода звонка нет."
            status == 404 -> "Такой комнаты нет."
            status == 409 && error == "offline" -> "Этот телефон сейчас не на связи. Откройте на нём SEREGA и включите VPN."
            status == 409 && error == "busy" -> "Этому телефону уже звонят."
            status == 409 -> "В комнате уже десять человек."
            else -> "Звонок не прошёл. Ответ офиса: $status."
        }
    }
}
