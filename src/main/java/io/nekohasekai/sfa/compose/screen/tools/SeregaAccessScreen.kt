/*
 * Shows a Compose screen where the user enters an access code and the screen reports the result.
 * An access model supplies the phase, message and busy flag and receives submit and refresh calls;
 * the composable only draws that state and forwards button clicks. A background lookup, rerun
 * whenever the phase changes, finds whether the selected profile's name carries the expected
 * prefix. That lookup controls whether the profile cards appear and which prompt and status text
 * are shown.
 */
package io.nekohasekai.sfa.compose.screen.tools

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.nekohasekai.sfa.compose.component.SeregaBrandHeader
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val API_BASE = "https://api.access-service.example/access-api"

private const val CALL_BASE = "https://api.access-service.example/access-call"

private const val KEY_ALIAS = "serega-access-token-v1"

private const val ACCESS_LOG = "SeregaAccess"

/**
 * Puts each pair into a new JSONObject in argument order, so a repeated key keeps its last value.
 * On Android's org.json, a null value removes the key instead of storing JSON null, and a NaN or
 * infinite number makes put throw JSONException.
 */
internal fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeregaAccessScreen(navController: NavController) {
    // The screen reads only phase, message and busy from this model and calls only submit and
    // refresh on it.
    val model = rememberSeregaAccessModel()
    // Re-read the selected profile whenever the access phase changes
    val profileName by produceState<String?>(null, model.phase) {
        // The profile lookup runs on Dispatchers.IO so the database read stays off the main
        // thread.
        value = withContext(Dispatchers.IO) {
            // Yields the profile name only when a profile is selected and its name starts with the
            // fixed prefix. Any other name, a null name or a missing profile yields null, and the
            // screen then shows the first-time prompt.
            ProfileManager.get(Settings.selectedProfile)?.takeIf { it.name?.startsWith("SEREGA · Нидерланды") == true }?.name
        }
    }
    // Held with remember rather than rememberSaveable, so the typed code is lost if the activity
    // is recreated.
    var code by remember { mutableStateOf("") }
    val errorColor = Color(0xFFFF5C5C)
    val successColor = Color(0xFF3DDC84)
    // Swaps in this screen's own top bar, whose back icon calls navigateUp.
    OverrideTopBar {
        TopAppBar(
            title = { Text("Доступ SEREGA") },
            navigationIcon = { IconButton({ navController.navigateUp() }) { Icon(Icons.Default.ArrowBack, null) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF070708)),
        )
    }
    // Modifier order matters here. Scaffold padding and imePadding shrink the area before
    // verticalScroll, so the keyboard never covers the field. The last 20.dp padding sits inside
    // the scroll and moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(LocalScaffoldPadding.current)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SeregaBrandHeader("", "")
        // Both cards below appear only while the lookup has returned a matching profile name.
        profileName?.let { name ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
            ) {
                Column(Modifier.padding(18.dp)) {
                    Text("ВАШ ПРОФИЛЬ", color = Color(0xFFFEE030), style = MaterialTheme.typography.labelSmall)
                    Text(name, color = Color.White, style = MaterialTheme.typography.titleMedium)
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
            ) {
                // Explains that the VPN keeps the old profile until the new link is applied
                // through Update in the profile list.
                Text(
                    "До подключения этой вкладки VPN продолжит работать со старым профилем. Новая ссылка включается через Update в списке профилей.",
                    color = Color(0xFFFFFFFF),
                    modifier = Modifier.padding(18.dp),
                )
            }
        }
        // clip and border use the same 16.dp shape as the card, so the yellow outline follows the
        // rounded corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.5.dp, Color(0xFFFEE030), RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF10100E)),
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Picks the first-time prompt when no matching profile was found, and the
                // change-of-access prompt otherwise.
                Text(
                    if (profileName == null) {
                        "Введите личный код, чтобы начать. Профиль появится после активации."
                    } else {
                        "Профиль установлен. Новый код вводите только при смене доступа."
                    },
                    color = Color(0xFFC8C8CD),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // With a profile present and the phase Idle, a fixed "access active" line replaces
                // model.message. The colour depends only on phase: Ready is green, Error is red,
                // and everything else, including that Idle line, is white.
                Text(
                    if (profileName != null && model.phase == AccessPhase.Idle) "Доступ активен" else model.message,
                    color = when (model.phase) {
                        AccessPhase.Ready -> successColor
                        AccessPhase.Error -> errorColor
                        else -> Color.White
                    },
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Matches the field setup below: VisualTransformation.None keeps the characters
                // visible, and singleLine scrolls a long code sideways.
                Text(
                    "Символы остаются видимыми. Длинный код прокручивается в одной строке.",
                    color = Color(0xFF9A9AA1),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.replace("\n", "").take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    textStyle = TextStyle(color = Color.White, fontFamily = FontFamily.Monospace),
                    label = { Text("Код доступа") },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    visualTransformation = VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        disabledTextColor = Color.White,
                        cursorColor = Color(0xFFFEE030),
                        focusedBorderColor = Color(0xFFFEE030),
                        unfocusedBorderColor = Color(0xFF9A9AA1),
                        disabledBorderColor = Color(0xFF9A9AA1),
                        focusedLabelColor = Color(0xFFFEE030),
                        unfocusedLabelColor = Color(0xFF9A9AA1),
                        disabledLabelColor = Color(0xFF9A9AA1),
                    ),
                )
                // The button needs a non-blank code and an idle model. The code is passed exactly
                // as typed, so leading or trailing spaces reach submit.
                Button(
                    onClick = { model.submit(code) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy && code.isNotBlank(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFEE030),
                        contentColor = Color(0xFF17170C),
                        disabledContainerColor = Color(0xFF3A3A32),
                        disabledContentColor = Color(0xFF9A9AA1),
                    ),
                ) {
                    Text("Подключить", fontWeight = FontWeight.Bold)
                }
                // Refresh does not depend on the code field, so it works with an empty field and
                // is disabled only while busy.
                OutlinedButton(
                    onClick = { model.refresh() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    shape = RoundedCornerShape(16.dp),
                ) { Text("Обновить ссылку") }
            }
        }
    }
}
