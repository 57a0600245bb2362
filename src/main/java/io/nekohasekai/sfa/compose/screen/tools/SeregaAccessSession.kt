/*
 * Activates an access code through a gateway and then polls until a profile is installed,
 * reporting each step as an AccessUiState through a publish callback. activate checks the code
 * format and submits it; on acceptance it enters the same polling loop that refresh starts
 * directly. The loop pauses, pulls the status, and on Active asks the gateway to install, stopping
 * at the first terminal result or when attempts run out. Cancellation is rethrown; other
 * exceptions become error messages.
 */
package io.nekohasekai.sfa.compose.screen.tools

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.delay

/**
 * A valid code is "SV-" followed by 40 to 60 letters, digits, underscores or hyphens, and the
 * whole string must match.
 */
val SEREGA_ACCESS_CODE = Regex("^SV-[A-Za-z0-9_-]{40,60}$")

/**
 * Status 403 and 429 fail no matter what else the response says. Acceptance needs a token plus
 * either 202 with "pending" or 200 with "active". For example, 200 with "pending" falls through to
 * the generic failure that quotes 200.
 */
fun interpretActivate(status: Int, state: String, hasToken: Boolean): AccessSubmit = when {
    status == 403 -> AccessSubmit.Failed("Код недоступен или лимит устройств исчерпан.")
    status == 429 -> AccessSubmit.Failed("Слишком много попыток. Повторите позже.")
    hasToken && ((status == 202 && state == "pending") || (status == 200 && state == "active")) -> AccessSubmit.Accepted
    else -> AccessSubmit.Failed("Активация не подтверждена. Ответ сервера $status.")
}

fun seregaAccessErrorMessage(error: Throwable): String {
    // Cancellation is rethrown instead of being turned into a message, so coroutine cancellation
    // still propagates.
    if (error is CancellationException) throw error
    return when (error) {
        is UnknownHostException -> "Не найден сервер доступа. Проверьте интернет и DNS."
        is SocketTimeoutException -> "Сервер доступа не ответил вовремя."
        is SSLException -> "Ошибка защищённого соединения с сервером."
        is ProfileStageException -> error.userMessage
        else -> "Активация или установка профиля не удалась."
    }
}

/**
 * With the defaults, the session polls up to 30 times, three seconds apart, which is about 90
 * seconds in total.
 */
class SeregaAccessSession(
    private val gateway: SeregaAccessGateway,
    private val attempts: Int = 30,
    private val pause: suspend () -> Unit = { delay(3_000) },
) {
    suspend fun activate(code: String, publish: (AccessUiState) -> Unit) {
        // The code is trimmed before matching because the regex is anchored at both ends.
        val normalized = code.trim()
        if (!SEREGA_ACCESS_CODE.matches(normalized)) {
            publish(AccessUiState(AccessPhase.Error, "Проверьте формат кода.", false))
            return
        }
        publish(AccessUiState(AccessPhase.Checking, "Проверяем код…", true))
        try {
            when (val submitted = gateway.submit(normalized)) {
                is AccessSubmit.Failed -> publish(AccessUiState(AccessPhase.Error, submitted.message, false))
                AccessSubmit.Accepted -> {
                    publish(AccessUiState(AccessPhase.Waiting, "Код принят. Ждём подтверждение сервера…", true))
                    poll(publish)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publish(AccessUiState(AccessPhase.Error, seregaAccessErrorMessage(error), false))
        }
    }

    suspend fun refresh(publish: (AccessUiState) -> Unit) {
        publish(AccessUiState(AccessPhase.Waiting, "Проверяем доступ…", true))
        try {
            poll(publish)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publish(AccessUiState(AccessPhase.Error, seregaAccessErrorMessage(error), false))
        }
    }

    private suspend fun poll(publish: (AccessUiState) -> Unit) {
        repeat(attempts) { attempt ->
            pause()
            // The counter is shown 1-based, so the third pass reads 3/30.
            publish(AccessUiState(AccessPhase.Waiting, "Ждём подтверждение сервера… ${attempt + 1}/$attempts", true))
            when (val pull = gateway.pull()) {
                AccessPull.Active -> {
                    publish(AccessUiState(AccessPhase.Installing, "Создаём профиль…", true))
                    when (val installed = gateway.install()) {
                        AccessPull.Ready -> {
                            publish(AccessUiState(AccessPhase.Ready, "Личный профиль готов. Основной узел выбран.", false))
                            return
                        }
                        is AccessPull.Failed -> {
                            publish(AccessUiState(AccessPhase.Error, installed.message, false))
                            return
                        }
                        else -> {
                            publish(AccessUiState(AccessPhase.Error, "Не удалось записать профиль.", false))
                            return
                        }
                    }
                }
                AccessPull.Ready -> {
                    publish(AccessUiState(AccessPhase.Ready, "Личный профиль готов. Основной узел выбран.", false))
                    return
                }
                is AccessPull.Failed -> {
                    publish(AccessUiState(AccessPhase.Error, pull.message, false))
                    return
                }
                // Pending is the only outcome that lets the loop continue to the next attempt.
                AccessPull.Pending -> Unit
            }
        }
        // This is reached only when every attempt returned Pending.
        publish(AccessUiState(AccessPhase.Error, "Сервер ещё готовит профиль. Нажмите «Проверить доступ» позже.", false))
    }
}
