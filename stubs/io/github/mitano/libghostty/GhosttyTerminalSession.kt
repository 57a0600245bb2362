// Stand-in for libghostty's native terminal session: only the Transport contract that the app
// implements to carry a session's bytes.
package io.github.mitano.libghostty

class GhosttyTerminalSession {
    interface Transport {
        fun sendInput(data: ByteArray)

        fun sendResize(columns: Int, rows: Int, widthPixels: Int, heightPixels: Int)

        fun close()
    }
}
