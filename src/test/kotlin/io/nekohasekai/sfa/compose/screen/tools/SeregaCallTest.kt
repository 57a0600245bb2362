/*
 * Tests the call tab and its parts against the stub server: a room joined by a second phone that
 * has a real org.webrtc peer, the refusal notes of ring and join, and the ring, answer, decline
 * and leave flow. It also covers the signalling order of SeregaCallLink, the hearing model
 * download, and private audio and tokenizer helpers reached by reflection. Before each test the
 * ViewModel factory singleton is cleared and a fresh code is activated for this device; after each
 * test the call link and the service are stopped. Phone is another device on the stub with its own
 * token, and Peer is its WebRTC connection, which signals through that phone's mailbox. until
 * polls for up to 15 seconds, idling the main looper between checks.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.MainActivity
import io.nekohasekai.sfa.bg.BoxController
import io.nekohasekai.sfa.selectLocalProfile
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import stubkeystore.DeviceKeyStore
import stubserver.StubAdmin
import stubserver.StubServer

@RunWith(AndroidJUnit4::class)
class SeregaCallTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var code: String

    @Before
    fun activate() {
        // AndroidViewModelFactory keeps the first test's Application in a static; this test's models need their own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        DeviceKeyStore.install()
        StubServer.start()
        StubAdmin.reset()
        StubAdmin.setPendingMs(0)
        code = StubAdmin.issueCode()
        // Activation goes through PersonalAccess, so the models see an active device.
        assertEquals(AccessSubmit.Accepted, PersonalAccess(app).activate(code))
    }

    @After
    fun stop() {
        SeregaCallLink.stop()
        runBlocking { BoxController.stop() }
    }

    private fun until(check: () -> Boolean) = rule.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        check()
    }

    /**
     * substring = true matches notes that carry more text after the fixed part.
     */
    private fun waitForText(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun roomMadeOnTheTabConnectsWithASecondDevice() {
        // Both permissions are granted up front so the tab can start audio and video.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        selectLocalProfile("P")
        runBlocking { BoxController.start() }
        val other = Phone()
        rule.onNodeWithText("Звонок").performClick()
        waitForText("Ваш код звонка: ")
        rule.onNodeWithText("Создать комнату").performClick()
        waitForText("Комната ")
        // Takes the six characters after the room prefix in the single matching text node as the
        // room code.
        val room = rule.onAllNodesWithText("Комната ", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].first().text.substringAfter("Комната ").take(6)
        // The other phone joins with that code; the tab must then show two of ten members.
        assertEquals(200, other.call("POST", "/v1/rooms/join", JSONObject().put("code", room)).first)
        waitForText("Комната $room · 2/10")
        waitForText("Соединяем голос и видео.")
        val peer = other.link()
        waitForText("Голос и видео включены.")
        // The peer uses relay-only ICE, so CONNECTED means media flows through the TURN server.
        until { peer.state == IceConnectionState.CONNECTED }
        // The other side's video shows on the tab: its track's sink is a renderer in the window.
        until { SeregaCallLink.remoteVideo?.sinks.orEmpty().any { it is SurfaceViewRenderer && it.isAttachedToWindow } }
        val video = SeregaCallLink.remoteVideo!!
        rule.onNodeWithText("Выйти").performScrollTo().performClick()
        waitForText("Звонок завершён.")
        // Leaving detaches every sink from the remote track and leaves the other phone alone in
        // the room, with count 1.
        assertTrue(video.sinks.isEmpty())
        assertEquals(1, other.call("GET", "/v1/rooms/current").second.getInt("count"))
    }

    @Test
    fun ringAndJoinCheckTheCodeAndNameEveryRefusal() {
        val model = SeregaCallModel(app)
        // Runs the action, waits until the model is no longer busy, and returns its note.
        fun note(action: () -> Unit): String {
            action()
            until { !model.busy }
            return model.note
        }
        // vpn(true) lets the model obtain its own code, which the tests wait for before ringing or
        // joining.
        model.vpn(true)
        until { model.ownCode.isNotEmpty() }
        assertEquals("Код звонка — шесть знаков.", note { model.ring("abc 12") })
        assertEquals("Код комнаты — шесть знаков.", note { model.join("ab") })
        // The own code, lowercased, split into groups of three and led by a space, is still
        // recognised as this phone's code.
        assertEquals("Это код этого же телефона.", note { model.ring(" " + model.ownCode.lowercase().chunked(3).joinToString(" ")) })
        assertEquals("Такого кода звонка нет.", note { model.ring("000000") })
        // "abc 12" is refused for its length, while "ABC12!" has six characters including '!' and
        // gets the general code message.
        assertEquals("Код — шесть знаков.", note { model.ring("ABC12!") })
        assertEquals("Такой комнаты нет.", note { model.join("000000") })
        val other = Phone()
        val address = other.call("GET", "/v1/address").second.getString("address")
        // With its token revoked the other phone counts as not reachable, so ringing it fails.
        StubAdmin.setState("revoked", token = other.token)
        assertTrue(note { model.ring(address) }.startsWith("Этот телефон сейчас не на связи."))
        StubAdmin.setState("active", token = other.token)
        other.call("GET", "/v1/address")
        // Once the other phone has opened a room, ringing it is refused as busy.
        val room = other.call("POST", "/v1/rooms").second.getString("code")
        assertEquals("Этому телефону уже звонят.", note { model.ring(address) })
        val full = StubAdmin.issueCode(9)
        // Nine phones on a code with limit 9 join, so the room holds ten with its creator and a
        // further join is refused.
        repeat(9) { Phone(full, "full-$it").call("POST", "/v1/rooms/join", JSONObject().put("code", room)) }
        assertEquals("В комнате уже десять человек.", note { model.join(room) })
        StubAdmin.setPendingMs(60_000)
        // With a 60 s pending time and the state set to pending, create refuses because the device
        // is not enabled yet.
        StubAdmin.setState("pending", code = code)
        assertTrue(note { model.create() }.startsWith("Устройство ещё не включено."))
        // Clearing the saved access data leaves no code, so create asks for activation first.
        app.getSharedPreferences("serega_personal_access", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("Сначала активируйте личный код.", note { model.create() })
        model.vpn(false)
    }

    @Test
    fun heartbeatShowsRingsAndDeclinesAndLeaveClosesTheRoom() {
        val model = SeregaCallModel(app)
        model.vpn(true)
        until { model.ownCode.isNotEmpty() }
        val other = Phone()
        val address = other.call("GET", "/v1/address").second.getString("address")
        // The other phone rings this phone's own code and gets back the room code that answering
        // must join.
        val room = other.call("POST", "/v1/ring", JSONObject().put("code", model.ownCode)).second.getString("code")
        until { model.incoming }
        model.answer()
        // After answer the model holds that room with two members.
        until { model.code == room && model.count == 2 }
        assertEquals(false, model.incoming)
        model.leave()
        // leave sets its note at once, without waiting.
        assertEquals("Звонок завершён.", model.note)
        // The server then reports only the other phone left in the room.
        until { other.call("GET", "/v1/rooms/current").second.optInt("count") == 1 }
        other.call("POST", "/v1/rooms/leave")

        other.call("GET", "/v1/address")
        model.ring(address)
        // ring leaves the model waiting with a room code until the other side answers or declines.
        until { model.waiting && model.code.isNotEmpty() }
        assertEquals(200, other.call("POST", "/v1/address/decline").first)
        until { model.note == "Звонок отклонён." }
        // The decline clears both the code and the waiting flag.
        assertEquals("" to false, model.code to model.waiting)

        // Retried until the stub answers 200 to the ring.
        until { other.call("POST", "/v1/ring", JSONObject().put("code", model.ownCode)).first == 200 }
        until { model.incoming }
        model.decline()
        assertEquals(false, model.incoming)
        // The decline becomes visible to the caller in its address state.
        until { other.call("GET", "/v1/address").second.getBoolean("declined") }

        // The server drops the room (it is left from elsewhere) while the call link runs: the link stops too.
        model.create()
        until { model.code.isNotEmpty() }
        // media(true, false) is what brings up SeregaCallLink.connection here.
        model.media(true, false)
        until { SeregaCallLink.connection != null }
        // The room is left through PersonalAccess rather than the model, so the model learns of it
        // only from the server.
        PersonalAccess(app).room("POST", "/v1/rooms/leave")
        until { model.note == "Комната закрыта." }
        until { SeregaCallLink.connection == null }

        model.create()
        until { model.code.isNotEmpty() }
        model.vpn(false)
        // Turning VPN off closes the open room and clears the code.
        assertEquals("VPN выключен, звонок закрыт." to "", model.note to model.code)
    }

    @Test
    fun linkOffersOnlyToLargerIdsAndHoldsCandidatesUntilTheOffer() {
        // Synchronized because the send callback may run on a thread other than the test's.
        val sent = Collections.synchronizedList(mutableListOf<String>())
        val turn = listOf("turn:127.0.0.1:3478?transport=udp")
        // Starts the link as id "m" with one TURN URL and records each sent signal by its type.
        SeregaCallLink.start(app, "m", turn, "u", "p", false) { sent += JSONObject(it).getString("type") }
        until { sent == listOf("hello") }
        val hello = JSONObject().put("type", "hello").toString()
        // "a" sorts before "m", so its hello gets no offer; the sleep gives a wrong offer time to
        // appear.
        SeregaCallLink.incoming("a", hello)
        Thread.sleep(300)
        assertEquals(listOf("hello"), sent.toList())
        // "z" and "zz" both sort after "m", and exactly one offer follows.
        SeregaCallLink.incoming("z", hello)
        SeregaCallLink.incoming("zz", hello)
        until { "offer" in sent }
        Thread.sleep(300)
        assertEquals(1, sent.count { it == "offer" })

        // Restarted as the larger id: the peer's candidates come before its offer and are held.
        val peer = Peer(turn).apply { offer() }
        until { peer.candidates.size == 1 && peer.offer != null }
        sent.clear()
        SeregaCallLink.start(app, "m", turn, "u", "p", false) { sent += JSONObject(it).getString("type") }
        until { "hello" in sent }
        (peer.candidates + peer.offer!!).forEach { SeregaCallLink.incoming("a", it.toString()) }
        until { SeregaCallLink.connected }
        // The count of ice messages varies, so they are filtered out before the comparison.
        assertEquals(listOf("answer", "hello"), sent.filter { it != "ice" }.sorted())

        // A larger id's hello that came while the link was stopped still gets its offer.
        SeregaCallLink.stop()
        // The hello arrives while the link is stopped, and the next start still sends an offer.
        SeregaCallLink.incoming("z", hello)
        sent.clear()
        SeregaCallLink.start(app, "m", turn, "u", "p", false) { sent += JSONObject(it).getString("type") }
        until { "offer" in sent }
    }

    @Test
    fun hearingDownloadsToPartThenRenames() {
        // The model has a fixed path, and the download writes to a .part file beside it first.
        val dest = File(app.filesDir, "translation-packs/whisper/ggml-tiny.bin")
        val part = File(dest.path + ".part")
        var seenPart = false
        rule.onNodeWithText("Звонок").performClick()
        waitForText("Слух: Не скачан")
        rule.onNodeWithText("Скачать слух").performScrollTo().performClick()
        // Polls until the hearing state shows the finished size. On the way it records whether the
        // part file existed while the final file did not.
        until {
            if (SeregaCallText.hearing.startsWith("Слух, английский: ") && part.exists() && !dest.exists()) seenPart = true
            SeregaCallText.hearing == "Скачан, около 75 МБ"
        }
        waitForText("Слух на телефоне.")
        assertTrue(seenPart)
        // The final file has the stub's byte count, and the part file is gone after the rename.
        assertEquals(StubServer.MODEL_BYTES to false, dest.length() to part.exists())
        // Deleted so later tests start with the model not downloaded.
        dest.delete()
    }

    /** resample, loadTokenizer, encode and decode are private and reached only from the native hearing path. */
    @Test
    fun resamplesTo16kAndReadsTheTokenizerVocabulary() {
        // Finds the first declared method with that name, makes it accessible, and invokes it on
        // the SeregaCallText object.
        fun call(name: String, vararg args: Any): Any? = SeregaCallText::class.java.declaredMethods
            .first { it.name == name }.apply { isAccessible = true }.invoke(SeregaCallText, *args)
        val samples = FloatArray(48) { it.toFloat() }
        // 48 samples at 48 kHz become 16 at 16 kHz, taking every third one: 0, 3, 6 … 45.
        assertEquals((0 until 16).map { it * 3f }, (call("resample", samples, 48_000) as FloatArray).toList())
        // At 8 kHz each sample is repeated: 0, 1 becomes 0, 0, 1, 1.
        assertEquals(listOf(0f, 0f, 1f, 1f), (call("resample", floatArrayOf(0f, 1f), 8_000) as FloatArray).toList())
        val file = File(app.filesDir, "tokenizer.json")
        // A Unigram vocabulary whose ids are list positions: 0 is pad and 1 is unk, per unk_id. ▁
        // marks a word start, and each piece has a score.
        file.writeText(
            """{"model":{"type":"Unigram","unk_id":1,"vocab":[["<pad>",0.0],["<unk>",0.0],["▁hi",-1.5],["▁the",-2.0],""" +
                """["re",-2.0],["▁there",-2.5],["\"q\u00e9",-3.0]]}}""",
        )
        call("loadTokenizer", file)
        // "hi" → 2, and "there" → 5 because ▁there (-2.5) beats ▁the + re (-4.0). The lone space
        // before the quote has no piece and gives 1, "\"qé" gives 6, and the snowman is unknown
        // and gives 1.
        assertEquals(listOf(2, 5, 1, 6, 1), (call("encode", "hi there \"qé☃") as IntArray).toList())
        // An id beyond the seven-entry vocabulary, pad and unk add nothing. The leading ▁ is
        // dropped, giving hi there"qé.
        assertEquals("hi there\"qé", call("decode", listOf(62_517, 2, 5, 1, 6, 0)))
    }

    /** A second phone on the stub, with its own device token. */
    private class Phone(code: String = StubAdmin.issueCode(), installation: String = "other") {
        /**
         * Activates the code under its own installation id and keeps the device token the stub
         * returns.
         */
        val token: String = StubAdmin.request(
            "POST", "/access-api/v1/activate", JSONObject().put("code", code).put("installation_id", installation),
        ).second.getString("device_token")

        /**
         * Every call goes under /access-call with this phone's token.
         */
        fun call(method: String, path: String, body: JSONObject? = null) = StubAdmin.request(method, "/access-call$path", body, token)

        /** Offers its video first (so it reaches the tab whichever id is smaller) and signals through this phone's mailbox until its connection is up. */
        fun link(): Peer {
            // This phone's call id, which is compared with each sender's id to decide who offers.
            val id = call("GET", "/v1/address").second.getString("peer")
            val turn = call("GET", "/v1/turn").second
            val urls = turn.getJSONArray("urls").let { a -> List(a.length()) { a.getString(it) } }
            val peer = Peer(urls, turn.getString("username"), turn.getString("password")) { call("POST", "/v1/signal", JSONObject().put("body", it.toString())) }
            peer.offer()
            // A daemon thread polls the mailbox every 200 ms until ICE connects, so it cannot keep
            // the JVM alive.
            thread(isDaemon = true) {
                var held = listOf<JSONObject>()
                while (peer.state != IceConnectionState.CONNECTED) {
                    val inbox = call("GET", "/v1/signal").second.getJSONArray("messages")
                    // Candidates wait for a description here too; the stand-in drops them before one.
                    val (ice, rest) = (held + List(inbox.length()) { inbox.getJSONObject(it) })
                        .partition { JSONObject(it.getString("body")).getString("type") == "ice" && !peer.described }
                    held = ice
                    // smaller is true when this phone's id sorts before the sender's.
                    rest.forEach { peer.handle(id < it.getString("peer"), JSONObject(it.getString("body"))) }
                    Thread.sleep(200)
                }
            }
            return peer
        }
    }

    /** The other side's org.webrtc connection: it answers offers and offers on a larger id's hello. */
    private class Peer(urls: List<String>, user: String = "u", password: String = "p", val send: (JSONObject) -> Unit = {}) {
        // Synchronized because WebRTC callbacks add to the list while the test thread reads it.
        val candidates = Collections.synchronizedList(mutableListOf<JSONObject>())
        // Volatile because it is written from a WebRTC callback and read by the test thread.
        @Volatile var offer: JSONObject? = null
        // Written by the observer's onIceConnectionChange and polled by the test and the mailbox
        // thread.
        @Volatile var state = IceConnectionState.NEW
        // Becomes true once an offer or answer has been handled; until then the mailbox loop holds
        // ice messages back.
        var described = false
        // Keeps a hello from triggering a second offer.
        private var offered = false
        private val connection: PeerConnection

        init {
            // initialize must run before a factory can be built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ApplicationProvider.getApplicationContext()).createInitializationOptions())
            val server = PeerConnection.IceServer.builder(urls).setUsername(user).setPassword(password).createIceServer()
            // RELAY restricts candidates to the TURN server.
            val config = PeerConnection.RTCConfiguration(listOf(server)).apply { iceTransportsType = PeerConnection.IceTransportsType.RELAY }
            // A dynamic proxy implements PeerConnection.Observer and handles only two callbacks.
            // Every other method returns null, which fits the ones returning void.
            val observer = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnection.Observer::class.java)) { _, method, args ->
                when (method.name) {
                    "onIceConnectionChange" -> state = args[0] as IceConnectionState
                    "onIceCandidate" -> (args[0] as IceCandidate).let {
                        JSONObject().put("type", "ice").put("sdp", it.sdp).put("mid", it.sdpMid).put("index", it.sdpMLineIndex)
                    }.also { candidates += it; send(it) }
                }
                null
            } as PeerConnection.Observer
            val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            connection = factory.createPeerConnection(config, observer)!!
            // The video track lets the other side receive remote video.
            connection.addTrack(factory.createVideoTrack("other-video", factory.createVideoSource(false)), listOf("other"))
        }

        // On success the description is set as local and sent; an offer is also kept in offer.
        private fun created(type: String) = object : QuietSdp() {
            override fun onCreateSuccess(description: SessionDescription) {
                connection.setLocalDescription(QuietSdp(), description)
                send(JSONObject().put("type", type).put("sdp", description.description).also { if (type == "offer") offer = it })
            }
        }

        fun offer() {
            offered = true
            connection.createOffer(created("offer"), MediaConstraints())
        }

        fun handle(smaller: Boolean, body: JSONObject) {
            val sdp = body.optString("sdp")
            val type = body.getString("type")
            if (type == "offer" || type == "answer") described = true
            when (type) {
                "hello" -> if (smaller && !offered) offer()
                "offer" -> connection.setRemoteDescription(object : QuietSdp() {
                    // The answer is created only after the remote offer has been set.
                    override fun onSetSuccess() = connection.createAnswer(created("answer"), MediaConstraints())
                }, SessionDescription(SessionDescription.Type.OFFER, sdp))
                "answer" -> connection.setRemoteDescription(QuietSdp(), SessionDescription(SessionDescription.Type.ANSWER, sdp))
                "ice" -> connection.addIceCandidate(IceCandidate(body.optString("mid"), body.optInt("index"), sdp))
            }
        }
    }
}
