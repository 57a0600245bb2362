/*
 * Builds the app's settings screen as one vertically scrolling column of cards. The cards offer a
 * support shortcut that returns to the dashboard, an in-app update check, a link to the system VPN
 * settings, two toggles saved in a private preferences file, and a closing note. The toggles are
 * held in Compose state and written back on each change. The update flow runs in a coroutine tied
 * to this composition: it calls SeregaAppUpdate's fetch, currentCode, download and install in that
 * order and reports each step through one status text. A busy flag keeps a second run from
 * starting while one is in progress.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent colour used for card headings, the support link and the update button's fill.
 */
private val yellow = Color(0xFFFEE030)

private val gray = Color(0xFFB5B5BB)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeregaSettingsScreen(navController: NavController) {
    val context = LocalContext.current
    // The preferences handle is keyed on the context, so it is fetched again only if the context
    // changes, not on every recomposition.
    val prefs = remember(context) {
        context.getSharedPreferences("serega_ui", Context.MODE_PRIVATE)
    }
    // Both toggles read their stored value once, on first composition (defaults true and false);
    // remember has no key, so later writes from elsewhere are not picked up while this screen
    // stays composed.
    var showAddress by remember { mutableStateOf(prefs.getBoolean("show_server_address", true)) }
    var confirmDisconnect by remember { mutableStateOf(prefs.getBoolean("confirm_disconnect", false)) }
    // Single status line that each step of the update flow overwrites, so only the latest message
    // is shown.
    var updateNote by remember { mutableStateOf("Последняя версия берётся с сервера SEREGA.") }
    // True from the tap until the finally block runs; it disables the button and makes the click
    // handler return early.
    var updateBusy by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the screen leaves composition, which stops an
    // update check or download that is still running.
    val scope = rememberCoroutineScope()

    OverrideTopBar {
        TopAppBar(
            title = { Text("Настройки SEREGA") },
        )
    }
    // The scaffold padding is applied before verticalScroll, so content never scrolls under the
    // bars; the inner 18dp comes after it and scrolls with the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(LocalScaffoldPadding.current)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The flag is set before navigate is called, so it is already true when the
                    // dashboard destination is shown.
                    SeregaOpenCall.requested = true
                    // launchSingleTop avoids stacking a second dashboard on top of itself, and
                    // popUpTo with inclusive false clears every entry above the existing dashboard
                    // while keeping that entry.
                    navController.navigate("dashboard") {
                        launchSingleTop = true
                        popUpTo("dashboard") {
                            inclusive = false
                        }
                    }
                },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            Text(
                text = "Пожаловаться поддержке",
                modifier = Modifier.padding(18.dp),
                color = yellow,
                fontWeight = FontWeight.Bold,
            )
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Обновление", color = yellow, fontWeight = FontWeight.Bold)
                Text("Кнопка берёт последнюю редакцию с нашего сервера, не с GitHub.", color = gray)
                Text(updateNote, color = Color.White)
                Button(
                    enabled = !updateBusy,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = yellow,
                        contentColor = Color(0xFF17170C),
                    ),
                    onClick = {
                        if (updateBusy) return@Button
                        updateBusy = true
                        scope.launch {
                            // The try/finally resets the busy flag on every exit, including both
                            // early returns and any thrown error.
                            try {
                                updateNote = "Проверяем сервер SEREGA…"
                                // The network fetch runs on the IO dispatcher; a null result is
                                // treated as "server did not answer", not as "no update".
                                val remote = withContext(Dispatchers.IO) { SeregaAppUpdate.fetch() }
                                val current = SeregaAppUpdate.currentCode(context)
                                if (remote == null) {
                                    updateNote = "Сервер обновления не ответил."
                                    return@launch
                                }
                                // Only a strictly higher remote versionCode continues. For
                                // example, remote 41 with installed 41 stops here, and remote 42
                                // with installed 41 goes on to the download.
                                if (remote.versionCode <= current) {
                                    updateNote = "У вас последняя версия."
                                    return@launch
                                }
                                updateNote = "Скачиваем ${remote.versionName}…"
                                val file = withContext(Dispatchers.IO) {
                                    // The progress callback rewrites the status with the percent
                                    // it receives, so a value of 37 shows the version name
                                    // followed by "37%".
                                    SeregaAppUpdate.download(context) { percent ->
                                        updateNote = "Скачиваем ${remote.versionName}: $percent%"
                                    }
                                }
                                updateNote = "Открываем установку."
                                // install receives the file returned by download; the status is
                                // set just before so the user sees it while the installer opens.
                                SeregaAppUpdate.install(context, file)
                            } catch (error: Exception) {
                                // The exception's message is shown as is; when the message is
                                // null, a fixed fallback text is shown instead.
                                updateNote = error.message ?: "Обновление не скачалось."
                            } finally {
                                updateBusy = false
                            }
                        }
                    },
                ) {
                    Text("Проверить и установить")
                }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.Top) {
                Text("Соединение", color = yellow, fontWeight = FontWeight.Bold)
                Text(
                    "Защита от обрыва включается в системных настройках VPN Android: выберите SEREGA VPN, затем «Постоянная VPN» и «Блокировать соединения без VPN».",
                    color = gray,
                )
                TextButton(
                    onClick = {
                        runCatching {
                            // If the VPN settings screen cannot be started, for example on a
                            // device without that activity, the failure handler opens the general
                            // system settings.
                            context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                        }.onFailure {
                            context.startActivity(Intent(Settings.ACTION_SETTINGS))
                        }
                    },
                ) {
                    Text("Открыть настройки VPN", color = yellow, fontWeight = FontWeight.Bold)
                }
                Text(
                    "Если системная блокировка выключена, реальный IP может появиться при обрыве.",
                    color = gray,
                )
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Показывать адрес узла", modifier = Modifier.weight(1f), color = Color.White)
                    Switch(
                        checked = showAddress,
                        onCheckedChange = {
                            showAddress = it
                            prefs.edit().putBoolean("show_server_address", it).apply()
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Подтверждать отключение", modifier = Modifier.weight(1f), color = Color.White)
                    Switch(
                        checked = confirmDisconnect,
                        onCheckedChange = {
                            confirmDisconnect = it
                            prefs.edit().putBoolean("confirm_disconnect", it).apply()
                        },
                    )
                }
            }
        }

        // A static note card with no interaction.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            Text(
                "Оплата, подписки, серверы и серебро находятся на бируньке внизу. Здесь только проверенные SEREGA-настройки.",
                modifier = Modifier.padding(18.dp),
                color = gray,
            )
        }
    }
}
