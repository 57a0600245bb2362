/*
 * Adapts a Tailscale SSH session to the terminal library's transport interface. sendInput and
 * sendResize only enqueue: bytes go to an unbounded channel, and sizes go to a conflated channel
 * that keeps just the newest. One IO coroutine, started at construction, uses select to drain both
 * channels into the session until closed. close acts once, then cancels both channels and closes
 * the session off the caller's thread.
 */
package io.nekohasekai.sfa.terminal

import io.github.mitano.libghostty.GhosttyTerminalSession
import io.nekohasekai.libbox.TailscaleSSHSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

internal class TailscaleSSHTransport(
    val session: TailscaleSSHSession,
    private val onError: (Exception) -> Unit,
) : GhosttyTerminalSession.Transport {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val closed = AtomicBoolean()
    private val input = Channel<ByteArray>(Channel.UNLIMITED)
    private val resize = Channel<Resize>(Channel.CONFLATED)

    private data class Resize(
        val columns: Int,
        val rows: Int,
        val widthPixels: Int,
        val heightPixels: Int,
    )

    init {
        // Forward queued input and the latest resize to the session until closed.
        scope.launch {
            try {
                while (!closed.get()) {
                    select {
                        input.onReceive { data ->
                            session.sendInput(data)
                        }
                        resize.onReceive { size ->
                            session.sendResize(
                                size.columns,
                                size.rows,
                                size.widthPixels,
                                size.heightPixels,
                            )
                        }
                    }
                }
            } catch (error: Exception) {
                // Cancelling the channels in close makes select throw, so errors after close are
                // expected and not reported; only failures while open reach onError.
                if (!closed.get()) {
                    onError(error)
                    close()
                }
            }
        }
    }

    override fun sendInput(data: ByteArray) {
        // The copy keeps later changes to the caller's buffer out of queued bytes; after close the
        // cancelled channel rejects them silently.
        input.trySend(data.copyOf())
    }

    override fun sendResize(
        columns: Int,
        rows: Int,
        widthPixels: Int,
        heightPixels: Int,
    ) {
        // Sizes 80x24 then 100x30 queued before the loop runs reach the session only as 100x30.
        resize.trySend(
            Resize(
                columns = columns,
                rows = rows,
                widthPixels = widthPixels,
                heightPixels = heightPixels,
            ),
        )
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        input.cancel()
        resize.cancel()
        // The session is closed on the IO dispatcher with errors ignored, and the scope is
        // cancelled afterwards even if that fails.
        scope.launch {
            try {
                session.close()
            } catch (_: Throwable) {
            } finally {
                scope.cancel()
            }
        }
    }
}
