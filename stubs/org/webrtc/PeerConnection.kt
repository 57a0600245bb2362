// Stand-in for org.webrtc's PeerConnection, written from the app's calls for JVM builds that
// lack the native library. It carries no media but does real signalling: SDP-like offers and
// answers that name this connection's ICE credentials and tracks, offer/answer state checks,
// relay candidates built from the configured TURN urls, and the ICE state that follows from them.
package org.webrtc

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Runs signalling, SDP text and ICE state on one executor thread, with no media and no real
 * connectivity checks: the ICE state goes straight from NEW through CHECKING to CONNECTED once
 * this side has gathered a relay candidate and one matching remote candidate was added, unlike the
 * native library, which connects only after candidate pairs pass checks.
 */
class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
    private val videoCodecs: List<String>,
    private val ufrag: String,
) {
    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
        fun onTrack(transceiver: RtpTransceiver)
    }

    class IceServer private constructor(internal val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            /**
             * Username and password are dropped, so relay candidates come from the URL alone,
             * while the library hands them to the TURN server.
             */
            fun setUsername(username: String) = this
            fun setPassword(password: String) = this
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(internal val iceServers: List<IceServer>) {
        var iceTransportsType = IceTransportsType.RELAY
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    enum class IceTransportsType { RELAY }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    private class Media(val kind: String, val mid: String, val msid: String?)
    private class Sdp(val ufrag: String, val media: List<Media>)

    // Every state change and callback runs on this one thread, in call order, so no locks.
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-$ufrag").apply { isDaemon = true } }
    private val pwd = UUID.randomUUID().toString().replace("-", "")
    private val session = UUID.randomUUID().mostSignificantBits ushr 1
    private val tracks = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private val remoteMids = mutableSetOf<String>()
    private var signaling = SignalingState.STABLE
    private var gathering = IceGatheringState.NEW
    private var ice = IceConnectionState.NEW
    private var local: Sdp? = null
    private var remote: Sdp? = null
    private var gathered = 0
    private var remoteCandidates = 0

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = post {
        tracks += track to streamIds
        observer.onRenegotiationNeeded()
    }

    /**
     * Constraints are ignored here and in createAnswer.
     */
    fun createOffer(sdp: SdpObserver, constraints: MediaConstraints) = post {
        if (signaling != SignalingState.STABLE) return@post sdp.onCreateFailure("offer needs stable state, not $signaling")
        val media = tracks.mapIndexed { index, (track, streams) -> Media(track.kind, "$index", msid(track, streams)) }
        sdp.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, render(media)))
    }

    fun createAnswer(sdp: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remote
        if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) return@post sdp.onCreateFailure("answer needs a remote offer")
        val unused = tracks.toMutableList()
        val media = offer.media.map { m ->
            // Each offered m-line carries the first unused local track of its kind, if any.
            val pick = unused.firstOrNull { it.first.kind == m.kind }?.also { unused.remove(it) }
            Media(m.kind, m.mid, pick?.let { (track, streams) -> msid(track, streams) })
        }
        sdp.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, render(media)))
    }

    fun setLocalDescription(sdp: SdpObserver, description: SessionDescription) = post {
        val parsed = parse(description.description)
        if (parsed?.ufrag != ufrag) return@post sdp.onSetFailure("description was not created by this connection")
        val next = step(description.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER)
            ?: return@post sdp.onSetFailure("local ${description.type} not allowed in $signaling")
        local = parsed
        signal(next)
        sdp.onSetSuccess()
        if (gathering == IceGatheringState.NEW) gather()
        connectIfReady()
    }

    fun setRemoteDescription(sdp: SdpObserver, description: SessionDescription) = post {
        val parsed = parse(description.description) ?: return@post sdp.onSetFailure("description has no ICE credentials")
        if (parsed.ufrag == ufrag) return@post sdp.onSetFailure("remote description is this connection's own")
        val next = step(description.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER)
            ?: return@post sdp.onSetFailure("remote ${description.type} not allowed in $signaling")
        remote = parsed
        signal(next)
        for (m in parsed.media) {
            val id = m.msid ?: continue
            if (!remoteMids.add(m.mid)) continue
            val track = if (m.kind == "video") VideoTrack(id.substringAfter(' ')) else AudioTrack(id.substringAfter(' '))
            val receiver = RtpReceiver(track)
            observer.onAddTrack(receiver, arrayOf(MediaStream(id.substringBefore(' '))))
            observer.onTrack(RtpTransceiver(receiver))
        }
        sdp.onSetSuccess()
        connectIfReady()
    }

    fun addIceCandidate(candidate: IceCandidate) = post {
        // A candidate counts only against a remote description whose ufrag it names (or names none).
        val current = remote ?: return@post
        val named = candidate.sdp.substringAfter(" ufrag ", "").substringBefore(' ')
        if (named.isNotEmpty() && named != current.ufrag) return@post
        remoteCandidates++
        connectIfReady()
    }

    /**
     * Returns before CLOSED is set and reported, since that runs later on the thread, whereas the
     * library's close is synchronous.
     */
    fun close() {
        post {
            if (signaling == SignalingState.CLOSED) return@post
            signal(SignalingState.CLOSED)
            connectivity(IceConnectionState.CLOSED)
        }
        thread.shutdown()
    }

    /** Nothing native to free here, so disposing only closes. */
    fun dispose() = close()

    private fun post(block: () -> Unit) {
        try { thread.execute(block) } catch (_: RejectedExecutionException) {}
    }

    // Offer before answer: an offer leaves STABLE for this side's "have offer" state, and an answer
    // needs the other side's offer and returns to STABLE.
    private fun step(type: SessionDescription.Type, ownOffer: SignalingState, otherOffer: SignalingState) = when {
        type == SessionDescription.Type.OFFER && signaling == SignalingState.STABLE -> ownOffer
        type == SessionDescription.Type.ANSWER && signaling == otherOffer -> SignalingState.STABLE
        else -> null
    }

    private fun signal(state: SignalingState) {
        signaling = state
        observer.onSignalingChange(state)
    }

    private fun connectivity(state: IceConnectionState) {
        ice = state
        observer.onIceConnectionChange(state)
    }

    private fun gather() {
        gathering = IceGatheringState.GATHERING
        observer.onIceGatheringChange(gathering)
        val mid = local?.media?.firstOrNull()?.mid ?: "0"
        // Only turn: and turns: URLs of the first ICE server become candidates, at most two of
        // them, while the library gathers relays from every configured server.
        val urls = config.iceServers.firstOrNull()?.urls.orEmpty().filter { it.startsWith("turn:") || it.startsWith("turns:") }.take(2)
        val lines = urls.mapIndexed { index, url -> relay(index + 1, url) }
        for (line in lines) {
            gathered++
            observer.onIceCandidate(IceCandidate(mid, 0, line))
        }
        gathering = IceGatheringState.COMPLETE
        observer.onIceGatheringChange(gathering)
    }

    private fun relay(foundation: Int, url: String): String {
        val secure = url.startsWith("turns:")
        val address = url.substringAfter(':').substringBefore('?')
        val port = address.substringAfterLast(':').toIntOrNull()
        val host = if (port != null) address.substringBeforeLast(':') else address
        val transport = url.substringAfter("transport=", if (secure) "tcp" else "udp").substringBefore('&')
        return "candidate:$foundation 1 $transport ${41885439 - foundation} $host ${port ?: if (secure) 5349 else 3478} typ relay ufrag $ufrag"
    }

    private fun connectIfReady() {
        if (local == null || remote == null || ice != IceConnectionState.NEW) return
        if (gathering == IceGatheringState.COMPLETE && gathered == 0) return connectivity(IceConnectionState.FAILED)
        if (gathered == 0 || remoteCandidates == 0) return
        connectivity(IceConnectionState.CHECKING)
        observer.onIceConnectionReceivingChange(true)
        connectivity(IceConnectionState.CONNECTED)
    }

    private fun msid(track: MediaStreamTrack, streams: List<String>) = "${streams.firstOrNull() ?: "-"} ${track.id}"

    private fun render(media: List<Media>) = buildString {
        append("v=0\r\no=- $session 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        if (media.isNotEmpty()) append("a=group:BUNDLE ${media.joinToString(" ") { it.mid }}\r\n")
        append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\n")
        for (m in media) {
            val codecs = if (m.kind == "video") videoCodecs.mapIndexed { i, name -> 96 + i to "$name/90000" } else listOf(111 to "opus/48000/2")
            append("m=${m.kind} 9 UDP/TLS/RTP/SAVPF ${codecs.joinToString(" ") { "${it.first}" }}\r\na=mid:${m.mid}\r\n")
            for ((type, name) in codecs) append("a=rtpmap:$type $name\r\n")
            append(if (m.msid != null) "a=msid:${m.msid}\r\na=sendrecv\r\n" else "a=recvonly\r\n")
        }
    }

    /**
     * Reads only ice-ufrag, ice-pwd, m=, a=mid and a=msid lines and ignores the rest, so text the
     * library would reject as malformed SDP passes here as long as it has both credentials.
     */
    private fun parse(text: String): Sdp? {
        var ufrag = ""
        var pwd = ""
        val media = mutableListOf<Media>()
        var kind: String? = null
        var mid = ""
        var msid: String? = null
        fun flush() { kind?.let { media += Media(it, mid, msid) } }
        for (line in text.lineSequence().map { it.trim() }) when {
            line.startsWith("a=ice-ufrag:") -> ufrag = line.substringAfter(':')
            line.startsWith("a=ice-pwd:") -> pwd = line.substringAfter(':')
            line.startsWith("m=") -> { flush(); kind = line.substring(2).substringBefore(' '); mid = "${media.size}"; msid = null }
            line.startsWith("a=mid:") -> mid = line.substringAfter(':')
            line.startsWith("a=msid:") -> msid = line.substringAfter(':')
        }
        flush()
        return if (ufrag.isEmpty() || pwd.isEmpty()) null else Sdp(ufrag, media)
    }
}
