package io.nekohasekai.sfa.compose.screen.tools

/** JNI bridge to the on-device speech model; ready() is false while its native library is absent. */
object SeregaHear {
    private val loaded = runCatching { System.loadLibrary("seregahear") }.isSuccess

    fun ready(): Boolean = loaded

    external fun open(path: String): Long

    external fun close(handle: Long)

    external fun transcribe(handle: Long, samples: FloatArray): String
}
