// Stand-in for the VPN core's mobile library: the SSH session interface the terminal transport
// writes to. Only the members the app calls are declared.
package io.nekohasekai.libbox

interface TailscaleSSHSession {
    fun sendInput(data: ByteArray)

    fun sendResize(columns: Int, rows: Int, widthPixels: Int, heightPixels: Int)

    fun close()
}
