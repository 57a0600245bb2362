// Stand-in for org.webrtc's PeerConnectionFactory and codec factories, written from the app's
// calls for JVM builds that lack the native library. It makes tracks and signalling-only
// connections.
package org.webrtc

import android.content.Context
import java.util.UUID

/**
 * Makes tracks that are not tied to their sources, plus signalling-only connections, each with a
 * random eight-character ufrag; constraints, screencast flags, the decoder factory and EGL
 * contexts are taken but never used, where the library uses them for capture and coding.
 */
class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) {
    internal val codecs = listOf("VP8") + if (enableH264HighProfile) listOf("H264") else emptyList()
}

class DefaultVideoDecoderFactory(context: EglBase.Context?)

class PeerConnectionFactory private constructor(private val encoder: DefaultVideoEncoderFactory?) {
    private var disposed = false

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        private var encoder: DefaultVideoEncoderFactory? = null
        private var decoder: DefaultVideoDecoderFactory? = null

        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = apply { encoder = factory }
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = apply { decoder = factory }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(options != null) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(encoder)
        }
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        if (disposed) return null
        return PeerConnection(config, observer, encoder?.codecs ?: emptyList(), UUID.randomUUID().toString().take(8))
    }

    fun dispose() { disposed = true }

    companion object {
        @Volatile private var options: InitializationOptions? = null

        fun initialize(options: InitializationOptions) { this.options = options }

        fun builder() = Builder()
    }
}
