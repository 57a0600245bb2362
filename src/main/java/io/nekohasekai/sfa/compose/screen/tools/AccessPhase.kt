/*
 * Stages an access flow moves through, from idle to ready or error.
 */
package io.nekohasekai.sfa.compose.screen.tools

enum class AccessPhase { Idle, Checking, Waiting, Installing, Ready, Error }
