// Stand-in for org.webrtc's camera and EGL classes, written from the app's calls for JVM builds
// that lack the native library. There is no camera device here, so the enumerator finds none.
package org.webrtc

import android.content.Context

interface VideoCapturer {
    val isScreencast: Boolean
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

class Camera2Enumerator(private val context: Context) {
    val deviceNames: Array<String> get() = emptyArray()

    fun isFrontFacing(name: String) = false

    // Only names from deviceNames open a capturer; the events handler is not used.
    fun createCapturer(name: String, handler: Any?): VideoCapturer? = null
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        fun create(name: String, context: EglBase.Context) = SurfaceTextureHelper()
    }
}

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    companion object {
        fun create() = EglBase()
    }
}
