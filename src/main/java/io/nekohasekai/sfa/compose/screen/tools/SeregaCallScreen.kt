package io.nekohasekai.sfa.compose.screen.tools

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import io.nekohasekai.sfa.bg.BoxController
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.constant.Status
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** The Звонок tab: own address, incoming call, ring, rooms, media switches and caption models. */
@Composable
fun SeregaCallScreen(model: SeregaCallModel = viewModel()) {
    val context = LocalContext.current
    val status by BoxController.status.collectAsState()
    var input by rememberSaveable { mutableStateOf("") }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        model.media(granted[Manifest.permission.RECORD_AUDIO] == true, granted[Manifest.permission.CAMERA] == true)
    }
    LaunchedEffect(status) { model.vpn(status == Status.Started) }
    LaunchedEffect(Unit) { SeregaCallText.refresh(context) }
    val open = model.code.isNotEmpty()
    LaunchedEffect(open) { if (open) ask.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) }

    Column(
        Modifier.fillMaxSize().padding(LocalScaffoldPadding.current).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val white = Color.White
        CallCard {
            Text(
                when {
                    status != Status.Started -> "Включите VPN, чтобы звонить."
                    model.ownCode.isEmpty() -> "Ваш код звонка появится через несколько секунд."
                    else -> "Ваш код звонка: ${model.ownCode}"
                },
                color = white,
            )
            if (model.incoming) {
                Text("Вам звонят.", color = white)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = model::answer) { Text("Ответить") }
                    Button(onClick = model::decline) { Text("Отклонить") }
                }
            }
        }
        CallCard {
            if (!open) {
                OutlinedTextField(input, { input = it.take(6) }, label = { Text("Код звонка или комнаты") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { model.ring(input) }, enabled = !model.busy) { Text("Позвонить") }
                    Button(onClick = { model.join(input) }, enabled = !model.busy) { Text("Войти") }
                }
                Button(onClick = model::create, enabled = !model.busy) { Text("Создать комнату") }
            } else {
                Text("Комната ${model.code} · ${model.count}/${model.max}", color = white)
                if (model.waiting) Text("Ждём ответа…", color = white)
                SeregaCallLink.remoteVideo?.let { CallVideo(it, Modifier.fillMaxWidth().height(320.dp)) }
                SeregaCallLink.localVideo?.let { CallVideo(it, Modifier.size(96.dp, 128.dp)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Микрофон", Modifier.weight(1f), color = white)
                    Switch(model.micOn, { model.toggleMic() })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Камера", Modifier.weight(1f), color = white)
                    Switch(model.cameraOn, { model.toggleCamera() })
                }
                Button(onClick = { model.leave() }) { Text("Выйти") }
            }
        }
        if (model.note.isNotEmpty()) Text(model.note, color = white)
        if (SeregaCallLink.voice.isNotEmpty()) Text(SeregaCallLink.voice, color = white)
        CallCard {
            Text("Слух: ${SeregaCallText.hearing}", color = white)
            Text("Голос: ${SeregaCallText.voice}", color = white)
            Text(SeregaCallText.caption, color = Color(0xFF9A9AA1))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { SeregaCallText.downloadHearing(context) }) { Text("Скачать слух") }
                Button(onClick = { SeregaCallText.downloadVoice(context) }) { Text("Скачать голос") }
            }
        }
    }
}

/** A dark rounded card as on the SEREGA settings screen; the tab groups its parts in these. */
@Composable
private fun CallCard(content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

/** Draws [track] through a renderer on the call's EGL context; a new track or leaving the tab removes the sink and releases it. */
@Composable
private fun CallVideo(track: VideoTrack, modifier: Modifier) = key(track) {
    AndroidView(
        { SurfaceViewRenderer(it).apply { init(SeregaCallLink.egl?.eglBaseContext, null); track.addSink(this) } },
        modifier,
        onRelease = { track.removeSink(it); it.release() },
    )
}
