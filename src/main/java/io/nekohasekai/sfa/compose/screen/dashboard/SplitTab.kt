/*
 * Turns split tunnelling on and off by switching the selected profile between two profile ids
 * stored in the access preferences. The switch state comes from a UI preference that records
 * whether turning it off was confirmed. Turning it on applies at once; turning it off asks first.
 * Applying stores the flag, selects the matching profile, asks the view model to apply it, and
 * then reloads the profile list.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import kotlinx.coroutines.launch

@Composable
internal fun SplitTab(viewModel: DashboardViewModel) {
    val context = LocalContext.current
    val ui = remember(context) { context.getSharedPreferences("serega_ui", Context.MODE_PRIVATE) }
    val access = remember(context) { context.getSharedPreferences("serega_personal_access", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Split tunnelling defaults to on. The stored flag is true only after a confirmed switch-off.
    var splitOn by remember { mutableStateOf(!ui.getBoolean("split_off_confirmed", false)) }
    var askOff by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }

    // The flag and the switch change before the profile id is checked. With no stored profile, the
    // switch still moves and a note says that nothing was applied.
    fun apply(on: Boolean) {
        splitOn = on
        ui.edit().putBoolean("split_off_confirmed", !on).apply()
        // Zero is the default for a missing value and is treated as no profile.
        val id = access.getLong(if (on) "profile_primary_split" else "profile_primary", 0L)
        if (id == 0L) {
            note = "Профиль появится после активации доступа."
            return
        }
        Settings.selectedProfile = id
        note = ""
        // loadProfiles runs after both success and failure, so the list shows the new selection
        // either way.
        scope.launch {
            try {
                viewModel.applySelectedProfile()
            } catch (error: Exception) {
                viewModel.sendError(error)
            }
            viewModel.loadProfiles()
        }
    }

    Column(
        Modifier.fillMaxSize().padding(LocalScaffoldPadding.current).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The switch and its explanation sit in one dark rounded card, as on the SEREGA settings screen.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Сплит-туннель", Modifier.weight(1f), color = Color.White)
                    // Switching off only asks for confirmation, so the switch stays checked until
                    // the dialog is confirmed.
                    Switch(checked = splitOn, onCheckedChange = { if (it) apply(true) else askOff = true })
                }
                Text(
                    if (splitOn) "Российские сайты идут напрямую, остальные через VPN." else "Весь трафик идёт через VPN.",
                    color = Color(0xFF9A9AA1),
                )
            }
        }
        if (note.isNotEmpty()) Text(note, color = Color.White)
    }
    if (askOff) {
        AlertDialog(
            onDismissRequest = { askOff = false },
            confirmButton = {
                TextButton(onClick = {
                    askOff = false
                    apply(false)
                }) { Text("Выключить") }
            },
            dismissButton = { TextButton(onClick = { askOff = false }) { Text("Отмена") } },
            title = { Text("Выключить сплит-туннель?") },
            text = { Text("Весь трафик пойдёт через VPN.") },
        )
    }
}
