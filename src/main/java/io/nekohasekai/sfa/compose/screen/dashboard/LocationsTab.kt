/*
 * Lets the user pick an entrance node or automatic selection, and stores the pick in the shared UI
 * preferences. The entrances come from a newline-separated preference string that is read once,
 * and when the tab opens each one is probed for latency and load. If a stored manual choice does
 * not answer, a replacement is found, saved and explained in a note above the list.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding

/** The line under an entrance; a null signal means it is still being probed. */
internal fun entranceLabel(signal: EntranceSignal?): String = when {
    // The checks run in order: no signal, then no latency, then no load. For example, latency 42
    // with load 7 gives the full line "42 мс · нагрузка 7".
    signal == null -> "проверяем…"
    signal.latencyMs == null -> "не отвечает"
    signal.connections == null -> "${signal.latencyMs} мс"
    else -> "${signal.latencyMs} мс · нагрузка ${signal.connections}"
}

@Composable
internal fun LocationsTab() {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("serega_ui", Context.MODE_PRIVATE) }
    // Blank lines are dropped, so an unset preference yields an empty list. The list is remembered
    // without keys, so a changed preference appears only in a new composition.
    val entrances = remember { prefs.getString("entrances", "").orEmpty().lines().filter { it.isNotBlank() } }
    // "auto" is used when nothing is stored.
    var choice by remember { mutableStateOf(prefs.getString("entrance_choice", "auto").orEmpty()) }
    var signals by remember { mutableStateOf<Map<String, EntranceSignal>>(emptyMap()) }
    var note by remember { mutableStateOf("") }

    // Updates the state at once and saves asynchronously through apply().
    fun choose(entrance: String) {
        choice = entrance
        prefs.edit().putString("entrance_choice", entrance).apply()
    }

    // The list is remembered, so this effect runs once each time the tab enters composition.
    LaunchedEffect(entrances) {
        signals = buildEntranceSignals(entrances)
        // A choice outside the list (an earlier replacement) is probed on its own.
        if (choice != "auto" && (signals[choice] ?: EntranceSignal(probeEntrance(choice))).latencyMs == null) {
            // Reached only for a manual choice whose latency is null, whether the signal came from
            // the list or from the separate probe. The replacement is saved like a user choice.
            val replacement = findReplacementEntrance()
            note = "Узел $choice не отвечает, выбран $replacement."
            choose(replacement)
        }
    }
    Column(
        Modifier.fillMaxSize().padding(LocalScaffoldPadding.current).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (note.isNotEmpty()) Text(note, color = Color.White)
        if (entrances.isEmpty()) Text("Узлы появятся после активации доступа.", color = Color(0xFF9A9AA1))
        // One dark rounded card holds the choices, as on the SEREGA settings screen; the rows
        // stay transparent so the card shows through.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            val rowColors = ListItemDefaults.colors(containerColor = Color.Transparent)
            // RadioButton has no click handler of its own, so a tap anywhere on the row goes to
            // the row's clickable.
            ListItem(
                headlineContent = { Text("Автоматически") },
                supportingContent = { Text("Лучший по отклику и нагрузке") },
                leadingContent = { RadioButton(selected = choice == "auto", onClick = null) },
                modifier = Modifier.clickable { choose("auto") },
                colors = rowColors,
            )
            // Rows follow the preference order. Entrances not yet in the signal map show the
            // probing text.
            entrances.forEach { entrance ->
                ListItem(
                    headlineContent = { Text(entrance) },
                    supportingContent = { Text(entranceLabel(signals[entrance])) },
                    leadingContent = { RadioButton(selected = choice == entrance, onClick = null) },
                    modifier = Modifier.clickable { choose(entrance) },
                    colors = rowColors,
                )
            }
        }
    }
}
