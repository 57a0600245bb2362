// Stand-in for org.webrtc's tracks, sources and receivers, written from the app's calls for JVM
// builds that lack the native library. No media flows: tracks only carry id, kind and state.
package org.webrtc

import java.nio.ByteBuffer

abstract class MediaStreamTrack(internal val id: String, internal val kind: String) {
    private var disposed = false

    // With no media there is nothing to mute; only a disposed track refuses the call.
    fun setEnabled(enabled: Boolean): Boolean {
        check(!disposed) { "track $id is disposed" }
        return true
    }

    open fun dispose() { disposed = true }
}

fun interface AudioTrackSink {
    fun onData(data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int, absoluteCaptureTimestampMs: Long)
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio") {
    private val sinks = mutableListOf<AudioTrackSink>()

    fun addSink(sink: AudioTrackSink) { sinks += sink }

    override fun dispose() {
        sinks.clear()
        super.dispose()
    }
}

interface VideoSink

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    internal val sinks = mutableListOf<VideoSink>()

    fun addSink(sink: VideoSink) { sinks += sink }

    fun removeSink(sink: VideoSink) { sinks -= sink }
}

class AudioSource internal constructor() {
    fun dispose() {}
}

interface CapturerObserver

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() {}
}

class MediaStream internal constructor(val id: String)

class DataChannel internal constructor()

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)
