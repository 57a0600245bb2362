/*
 * Tests TailscaleSSHTransport against a recording session. The transport forwards calls on its own
 * thread. The first input blocks inside the session until gate opens, so later calls queue behind
 * it. The tests check that input keeps its order, that the sent buffer is copied, that queued
 * resizes collapse to the latest one, that close is idempotent and drops later input, and that a
 * session error is reported once and closes the session.
 */
package io.nekohasekai.sfa.terminal

import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.libbox.TailscaleSSHSession
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Under Robolectric: on the bare JVM, coroutines' stack recovery loads android.os.Build and breaks later tests. */
@RunWith(AndroidJUnit4::class)
class TailscaleSSHTransportTest {
    /** Records what reaches the session; the first input waits for [gate]. */
    private class Session(val fail: Boolean = false) : TailscaleSSHSession {
        /**
         * Written on the transport's thread and read by the test thread.
         */
        val calls = CopyOnWriteArrayList<String>()
        val gate = CountDownLatch(1)
        val closed = CountDownLatch(1)

        override fun sendInput(data: ByteArray) {
            // Only the first input blocks, for up to 5 s. A failing input throws before it is
            // recorded.
            if (calls.isEmpty()) gate.await(5, TimeUnit.SECONDS)
            if (fail) throw IOException("broken pipe")
            calls += String(data)
        }

        override fun sendResize(columns: Int, rows: Int, widthPixels: Int, heightPixels: Int) {
            calls += "${columns}x$rows"
        }

        override fun close() {
            calls += "close"
            closed.countDown()
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Checks every 5 ms and throws IllegalStateException after 5 s.
        while (!condition()) check(System.currentTimeMillis() < end) { "timed out" }.also { Thread.sleep(5) }
    }

    @Test
    fun inputKeepsItsOrderAndOnlyTheLatestResizeIsSent() {
        val session = Session()
        // The handler rethrows, so no error is expected in this test.
        val transport = TailscaleSSHTransport(session) { throw it }
        val buffer = "a".toByteArray()
        transport.sendInput(buffer) // the forwarder takes it first and waits inside sendInput
        // The session builds its string only after gate opens, so receiving "a" rather than "x"
        // shows the transport passed a copy.
        buffer[0] = 'x'.code.toByte()
        transport.sendResize(80, 24, 800, 480)
        // Both resizes queue behind the blocked input; only 100x30 is expected to reach the
        // session.
        transport.sendResize(100, 30, 1000, 600)
        transport.sendInput("b".toByteArray())
        transport.sendInput("c".toByteArray())
        session.gate.countDown()
        // Four calls are expected: a, b, c and one resize.
        waitFor { session.calls.size >= 4 }
        assertEquals(listOf("a", "b", "c"), session.calls.filter { it.length == 1 })
        // An uncopied buffer would arrive as "x" and be caught by this filter as well.
        assertEquals(listOf("100x30"), session.calls.filter { "x" in it })
        transport.close()
        // A second close must not add a second "close" call.
        transport.close()
        session.closed.await(5, TimeUnit.SECONDS)
        // This input comes after close and must be dropped; the 50 ms sleep gives it time to
        // arrive if it were not.
        transport.sendInput("d".toByteArray())
        Thread.sleep(50)
        assertEquals(listOf("close"), session.calls.drop(4))
    }

    @Test
    fun aSessionErrorIsReportedOnceAndClosesTheSession() {
        // The gate opens up front, so the first input fails at once.
        val session = Session(fail = true).apply { gate.countDown() }
        val errors = CopyOnWriteArrayList<Exception>()
        val transport = TailscaleSSHTransport(session) { errors += it }
        transport.sendInput("a".toByteArray())
        // The error alone closes the session, before transport.close() is called.
        assertTrue(session.closed.await(5, TimeUnit.SECONDS))
        transport.close()
        Thread.sleep(50)
        // Only one error is expected, even after the later close.
        assertEquals(listOf("broken pipe"), errors.map { it.message })
        assertEquals(listOf("close"), session.calls)
    }
}
