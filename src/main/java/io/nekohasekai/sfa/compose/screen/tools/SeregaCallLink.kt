/*
 * Runs one two-party WebRTC voice and video call, with signalling carried as JSON strings through
 * a caller-supplied send function outbound and the incoming method inbound. Public methods queue
 * their work on a single-thread worker, and the remote-description callbacks hop back onto it, so
 * setup, message handling and teardown run in submission order. start tears down any earlier call,
 * builds the factory, tracks and a relay-only peer connection, replays queued messages and then
 * sends hello. The peer with the smaller id offers, and ICE candidates that arrive before the
 * remote description is set wait in a queue. Remote audio is mixed to mono and handed to
 * SeregaCallText.hear, while Compose state exposes tracks, status text and the connected flag to
 * the UI.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.Executors
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnection.SignalingState
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

object SeregaCallLink {
    /**
     * Being single-threaded keeps the order of submission, so a start always finishes its setup
     * before later incoming, hello or stop work runs.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Stays false until start passes its argument check; while false, incoming queues messages
     * instead of handling them.
     */
    private var running = false
    private var self = ""
    private var remotePeer = ""
    /**
     * Saved by openAudio and written back to the AudioManager by stopLocked.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    private var audioManager: AudioManager? = null
    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Compose state for the UI; onTrack sets this field from a WebRTC callback, not from the
     * worker.
     */
    var remoteVideo by mutableStateOf<VideoTrack?>(null)
    var egl by mutableStateOf<EglBase?>(null)
    var localVideo by mutableStateOf<VideoTrack?>(null)
    var voice by mutableStateOf("")
    var connected by mutableStateOf(false)
    private var capturer: VideoCapturer? = null
    private var captureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    internal var connection: PeerConnection? = null
    private var send: (String) -> Unit = {}
    /**
     * Becomes true only after a remote offer or answer is applied; until then, candidates go to
     * the ice queue instead of the connection.
     */
    private var remoteReady = false
    /**
     * Holds messages that arrived while not running, capped at 40 by incoming, and start replays
     * them in arrival order.
     */
    private val pending = ArrayDeque<Pair<String, String>>()
    private val ice = ArrayDeque<IceCandidate>()
    /**
     * Set once this side has sent an offer, so repeated hellos do not start a second one; it also
     * settles offer collisions in handle.
     */
    private var offered = false
    private val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: SignalingState) {}
        override fun onIceConnectionChange(state: IceConnectionState) {
            // Any other state, DISCONNECTED included, clears the flag; the status text changes
            // only on success or FAILED and otherwise keeps its last value.
            connected = state == IceConnectionState.CONNECTED || state == IceConnectionState.COMPLETED
            voice = when (state) {
                IceConnectionState.CONNECTED, IceConnectionState.COMPLETED -> "Голос и видео включены."
                IceConnectionState.FAILED -> "Голос не дошёл. Оставьте оба телефона с включённым VPN."
                else -> voice
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: IceGatheringState) {}
        override fun onIceCandidate(candidate: IceCandidate) {
            // Sends each local candidate under the keys sdp, mid and index, which the ice branch
            // of handle reads back.
            post(JSONObject().put("type", "ice").put("sdp", candidate.sdp).put("mid", candidate.sdpMid)
                .put("index", candidate.sdpMLineIndex).toString())
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            // Remote video goes to the UI and remote audio to pcmSink; any other track kind is
            // ignored.
            if (track is VideoTrack) remoteVideo = track
            else if (track is AudioTrack) track.addSink(pcmSink)
        }
    }
    // Mixes remote 16-bit PCM down to mono floats for SeregaCallText
    private val pcmSink = AudioTrackSink { data, bits, rate, channels, frames, _ ->
        if (bits != 16 || frames <= 0 || channels <= 0) return@AudioTrackSink
        // One short per sample per channel; for example, 480 stereo frames need 960 shorts, read
        // in the device's native byte order.
        val pcm = ShortArray(frames * channels)
        data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().let {
            // A chunk shorter than frames times channels is dropped whole rather than read in
            // part.
            if (it.remaining() < pcm.size) return@AudioTrackSink
            it.get(pcm)
        }
        // Averages the channels of each frame and scales to roughly -1 to 1; for example, left
        // 16384 and right 16384 give 32768 / 2 / 32768 = 0.5, while 16384 and -16384 give 0.
        val samples = FloatArray(frames) { frame ->
            var total = 0
            repeat(channels) { total += pcm[frame * channels + it] }
            total.toFloat() / channels / 32768f
        }
        SeregaCallText.hear(samples, rate)
    }
    /**
     * Used when an answer is applied; it only marks the remote side ready and feeds the queued
     * candidates.
     */
    private val remoteObserver = object : QuietSdp() {
        // WebRTC calls back on its own thread; the work moves to the worker with the other state.
        override fun onSetSuccess() = worker.execute {
            remoteReady = true
            flushIce()
        }
    }
    /**
     * Used when an offer is applied; after flushing queued candidates it creates the answer, whose
     * callback sets the local description and posts it from the WebRTC thread.
     */
    private val answerObserver = object : QuietSdp() {
        // WebRTC calls back on its own thread; the work moves to the worker with the other state.
        override fun onSetSuccess() = worker.execute {
            remoteReady = true
            flushIce()
            connection?.createAnswer(object : QuietSdp() {
                override fun onCreateSuccess(description: SessionDescription) {
                    connection?.setLocalDescription(QuietSdp(), description)
                    post(JSONObject().put("type", "answer").put("sdp", description.description).toString())
                }
            }, MediaConstraints())
        }
    }

    /**
     * Returns at once; all setup happens on the worker, and sender is later used for every
     * outgoing message.
     */
    fun start(context: Context, peer: String, urls: List<String>, username: String, password: String, camera: Boolean, sender: (String) -> Unit) {
        val app = context.applicationContext
        worker.execute {
            // Any previous call is torn down first, so a repeated start begins from clean state;
            // messages that came before this start are kept for it.
            val early = pending.toList()
            stopLocked()
            pending.addAll(early)
            // On missing credentials, running stays false, so later incoming messages keep queuing
            // up to the cap.
            if (peer.isEmpty() || urls.isEmpty() || username.isEmpty() || password.isEmpty()) {
                voice = "Голос пока не включился."
                return@execute
            }
            self = peer
            send = sender
            running = true
            connected = false
            voice = "Соединяем голос и видео."
            try {
                openAudio(app)
                // stopLocked never clears egl, so one EGL context is reused across calls and
                // renderers holding it stay valid.
                if (egl == null) egl = EglBase.create()
                val eglContext = egl?.eglBaseContext ?: return@execute
                // Initialization runs on every start, not just the first.
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
                factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
                    .createPeerConnectionFactory()
                val current = factory ?: return@execute
                audioSource = current.createAudioSource(MediaConstraints())
                audioTrack = current.createAudioTrack("serega-audio", audioSource).apply { setEnabled(true) }
                if (camera) openCamera(app, current, eglContext)
                val server = PeerConnection.IceServer.builder(urls).setUsername(username).setPassword(password).createIceServer()
                val config = PeerConnection.RTCConfiguration(listOf(server)).apply {
                    // RELAY limits candidates to the TURN servers in urls, so media never uses
                    // direct host or reflexive paths.
                    iceTransportsType = PeerConnection.IceTransportsType.RELAY
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                }
                connection = current.createPeerConnection(config, observer)
                val active = connection ?: return@execute
                audioTrack?.let { active.addTrack(it, listOf("serega")) }
                videoTrack?.let { active.addTrack(it, listOf("serega")) }
                // Replay comes after the connection and tracks exist, so a queued offer or
                // candidate has a connection to act on, and before hello.
                while (pending.isNotEmpty()) pending.removeFirst().let { (from, raw) -> handle(from, raw) }
                hello()
            } catch (_: Exception) {
                // Any failure during setup leaves this message and tears down whatever was built,
                // including the queue that was just restored.
                voice = "Голос на этом телефоне не открылся."
                stopLocked()
            }
        }
    }

    /**
     * Can be called again to re-announce; it does nothing unless a call is running.
     */
    fun hello() = worker.execute {
        if (running && self.isNotEmpty()) post(JSONObject().put("type", "hello").put("peer", self).toString())
    }

    fun incoming(from: String, body: String) = worker.execute {
        if (!running) {
            // Messages beyond the first 40 are dropped without notice.
            if (pending.size < 40) pending.addLast(from to body)
        } else handle(from, body)
    }

    fun setMic(enabled: Boolean) = worker.execute { audioTrack?.setEnabled(enabled) }

    fun setCamera(enabled: Boolean) = worker.execute {
        videoTrack?.setEnabled(enabled)
        val current = capturer ?: return@execute
        // Capture errors are swallowed; restarting uses the same 640x480 at 15 fps as openCamera.
        runCatching { if (enabled) current.startCapture(640, 480, 15) else current.stopCapture() }
    }

    fun stop() = worker.execute { stopLocked() }

    private fun openAudio(context: Context) {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager = manager
        previousMode = manager.mode
        previousSpeaker = manager.isSpeakerphoneOn
        // Communication mode and speakerphone are forced on for the call and restored in
        // stopLocked.
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        manager.isSpeakerphoneOn = true
    }

    private fun openCamera(context: Context, current: PeerConnectionFactory, eglContext: EglBase.Context) {
        val enumerator = Camera2Enumerator(context)
        // Prefers a front camera, else the first one; with no camera, the method returns and the
        // call carries audio only.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return
        val selected = enumerator.createCapturer(name, null) ?: return
        val helper = SurfaceTextureHelper.create("serega-camera", eglContext)
        val source = current.createVideoSource(selected.isScreencast)
        // The capturer must be initialized with the helper and source observer before
        // startCapture.
        selected.initialize(helper, context, source.capturerObserver)
        selected.startCapture(640, 480, 15)
        val track = current.createVideoTrack("serega-video", source).apply { setEnabled(true) }
        capturer = selected
        captureHelper = helper
        videoSource = source
        videoTrack = track
        localVideo = track
    }

    private fun handle(from: String, raw: String) {
        // Drops messages with an empty sender or this device's own id, so a channel that echoes
        // its own posts has no effect.
        if (from.isEmpty() || from == self) return
        // Bodies that are not JSON objects are ignored, as are unknown types, which match no
        // branch.
        val body = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (body.optString("type")) {
            "hello" -> {
                // The first peer heard from becomes the one whose answers and candidates are
                // accepted.
                if (remotePeer.isEmpty()) remotePeer = from
                // The peer with the smaller id sends the offer
                if (self < from && !offered) {
                    offered = true
                    makeOffer()
                }
            }
            "offer" -> {
                // If both sides offered, the smaller id keeps its own offer and ignores the other;
                // the larger id accepts it and answers.
                if (offered && self < from) return
                remotePeer = from
                connection?.setRemoteDescription(answerObserver, SessionDescription(SessionDescription.Type.OFFER, body.optString("sdp")))
            }
            "answer" -> {
                // An answer from any peer other than the chosen one is ignored; with no chosen
                // peer, it is accepted.
                if (from != remotePeer && remotePeer.isNotEmpty()) return
                remotePeer = from
                connection?.setRemoteDescription(remoteObserver, SessionDescription(SessionDescription.Type.ANSWER, body.optString("sdp")))
            }
            "ice" -> {
                if (remotePeer.isNotEmpty() && from != remotePeer) return
                val candidate = IceCandidate(body.optString("mid"), body.optInt("index"), body.optString("sdp"))
                // Candidates arriving before a remote description is set are held in order and
                // added by flushIce.
                if (remoteReady) connection?.addIceCandidate(candidate) else ice.addLast(candidate)
            }
        }
    }

    private fun makeOffer() {
        // The creation callback runs on the WebRTC thread; it sets the local description and then
        // posts the offer.
        connection?.createOffer(object : QuietSdp() {
            override fun onCreateSuccess(description: SessionDescription) {
                connection?.setLocalDescription(QuietSdp(), description)
                post(JSONObject().put("type", "offer").put("sdp", description.description).toString())
            }
        }, MediaConstraints())
    }

    private fun flushIce() {
        while (ice.isNotEmpty()) connection?.addIceCandidate(ice.removeFirst())
    }

    /**
     * Errors thrown by the sender are swallowed so a failed send cannot break the caller.
     */
    internal fun post(body: String) { runCatching { send(body) } }

    /**
     * Runs only on the worker; it resets every session field so a later start begins fresh, but it
     * keeps egl.
     */
    private fun stopLocked() {
        running = false
        offered = false
        remoteReady = false
        connected = false
        remotePeer = ""
        pending.clear(); ice.clear()
        remoteVideo = null; localVideo = null
        // Capture stops before the capturer is disposed, tracks go before their sources, and the
        // connection is closed and disposed before the factory that made it is disposed.
        runCatching { capturer?.stopCapture() }; runCatching { capturer?.dispose() }
        capturer = null
        runCatching { videoTrack?.dispose() }; videoTrack = null
        runCatching { videoSource?.dispose() }; videoSource = null
        runCatching { captureHelper?.dispose() }; captureHelper = null
        runCatching { audioTrack?.dispose() }; audioTrack = null
        runCatching { audioSource?.dispose() }; audioSource = null
        runCatching { connection?.close() }; runCatching { connection?.dispose() }; connection = null
        runCatching { factory?.dispose() }; factory = null
        // Only runs when openAudio stored a manager, so a call that never opened audio leaves the
        // device mode alone.
        audioManager?.let { it.isSpeakerphoneOn = previousSpeaker; it.mode = previousMode }
        audioManager = null
        // Clears only the success text, so error messages stay visible after teardown.
        if (voice.startsWith("Голос и видео включены")) voice = ""
    }
}
