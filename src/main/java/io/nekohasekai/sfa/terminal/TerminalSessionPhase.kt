/*
 * Terminal session states, declared in the order connecting, running, finished.
 */
package io.nekohasekai.sfa.terminal

internal enum class TerminalSessionPhase {
    CONNECTING,
    RUNNING,
    FINISHED,
}
