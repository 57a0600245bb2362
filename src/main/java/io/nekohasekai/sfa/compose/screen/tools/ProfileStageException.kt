package io.nekohasekai.sfa.compose.screen.tools

/** A profile step failed; userMessage is what the user is shown. */
class ProfileStageException(val userMessage: String) : Exception(userMessage)
