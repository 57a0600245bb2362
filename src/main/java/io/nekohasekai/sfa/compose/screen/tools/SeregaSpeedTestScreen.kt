/*
 * Shows a Compose screen that runs network diagnostics in suites and lists each outcome as a card.
 * A suite button calls start, which checks the local diagnostic proxy and reads a site catalog
 * from assets. It then runs the channel or video measurements one after another, probes the
 * catalog's sites in parallel batches of four, and appends each Result to a snapshot list. The
 * progress ring, the percentage, the speed summary and the result cards all read that list
 * together with totalChecks, running and status, so each append triggers a recomposition. The
 * top-level suspend functions forward to SpeedProbe.
 */
package io.nekohasekai.sfa.compose.screen.tools

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Proxy

private const val BASE = "https://diag.example/diag-v1/"
/**
 * Byte cap of 256 × 1024 = 262,144 (256 KiB), eight times MAX_PUBLIC_SERVICE_BYTES.
 */
internal const val MAX_SITE_BYTES = 256 * 1024
/**
 * Byte cap of 32 × 1024 = 32,768 (32 KiB).
 */
internal const val MAX_PUBLIC_SERVICE_BYTES = 32 * 1024

/**
 * HTTP-type proxy on the loopback interface. Constructing it opens no connection, and
 * InetSocketAddress parses the numeric literal without a DNS lookup.
 */
internal val diagnosticProxy: Proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 20808))

/**
 * Suite selector button in the screen's dark style. The disabled look keeps the same container
 * colour and dims only the border (the same yellow at lower alpha) and the text, so during a run
 * every suite button stays visible but greyed. The 2dp padding is applied before the border, so
 * the border sits inside the weighted cell and neighbouring buttons in a Row never touch.
 */
@Composable
private fun SuiteButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape feeds both the border and the Button, so the drawn outline follows the button's
    // own rounded clip exactly.
    val shape = RoundedCornerShape(16.dp)

    Button(
        modifier = modifier
            .padding(2.dp)
            .border(
                width = 1.5.dp,
                color = if (enabled) Color(0xFFFEE030) else Color(0x59FEE030),
                shape = shape,
            ),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF151517),
            contentColor = Color(0xFFF4F4F5),
            disabledContainerColor = Color(0xFF151517),
            disabledContentColor = Color(0xFF8E8E96),
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
        onClick = onClick,
    ) {
        Text(label, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Draws a 36dp rounded light tile holding the bundled asset image for a result, or draws nothing.
 * A null file name, a missing asset, or bytes BitmapFactory cannot decode all end with no tile:
 * decodeStream returns null for bad bytes, and runCatching turns thrown errors into null.
 * remember(file) keeps the decoded bitmap across recompositions, so the asset is read again only
 * when the file name changes.
 */
@Composable
private fun ServiceIcon(file: String?) {
    if (file == null) return
    val context = LocalContext.current
    val image = remember(file) {
        runCatching {
            context.assets.open("service-icons/$file").use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }.getOrNull()
    }

    if (image != null) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0xFFF7F7F7)),
            contentAlignment = Alignment.Center,
        ) {
            // A 30dp image centred in the 36dp box leaves a 3dp light margin on every side.
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
            )
        }
    }
}


/**
 * Screen state lives in remember slots: results, running, totalChecks, status and the active Job.
 * Only one run exists at a time, because start refuses to begin while running is true. Every run
 * ends by clearing running and job in its finally block, whatever the outcome.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeregaSpeedTestScreen(navController: NavController) {
    val ctx = LocalContext.current
    // Maps a result name to its icon asset file, parsed once while the screen stays composed. Any
    // failure reading or parsing the JSON, including a missing key in a single entry, yields an
    // empty map, so no icons show and no error surfaces. If two entries share a name, put keeps
    // the later file.
    val serviceIconFiles = remember {
        runCatching {
            val text = ctx.assets.open("service-icons/service-icons.json")
                .bufferedReader()
                .use { it.readText() }
            val json = JSONObject(text)
            val array = json.getJSONArray("icons")
            val map = mutableMapOf<String, String>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                map.put(item.getString("name"), item.getString("file"))
            }
            map.toMap()
        }.getOrDefault(emptyMap())
    }
    val scope = rememberCoroutineScope()
    // Snapshot list, so each += from the run coroutine recomposes the ring, the summary and the
    // cards.
    val results = remember { mutableStateListOf<Result>() }
    var running by remember { mutableStateOf(false) }
    // Number of results the current run expects. A value of 0 means no run has computed its plan
    // yet, and it also selects the idle texts.
    var totalChecks by remember { mutableStateOf(0) }
    var status by remember { mutableStateOf("Подключите VPN и выберите набор проверок.") }
    // Kept so the stop button can cancel the run; it is null when idle.
    var job by remember { mutableStateOf<Job?>(null) }
    // Same yellow as the suite button borders.
    val accent = Color(0xFFFEE030)

    OverrideTopBar {
        TopAppBar(
            title = { Text("Тест скорости") },
            navigationIcon = {
                IconButton(onClick = { navController.navigateUp() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(LocalScaffoldPadding.current)
            .padding(16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Fraction of the planned checks that are done. For example, 'all' with 10 catalog
                // targets plans 10 + 3 + 1 = 14 checks, so after the three channel checks it is 3
                // / 14 ≈ 0.21 and the label reads 21% once the animation settles. With no plan it
                // is 0, which avoids a NaN from 0 / 0.
                val progress = if (totalChecks > 0) {
                    (results.size.toFloat() / totalChecks.toFloat())
                } else {
                    0f
                }
                val animatedProgress by animateFloatAsState(
                    targetValue = progress.coerceIn(0f, 1f),
                    animationSpec = tween(850),
                    label = "diagnostic-progress",
                )
                Box(
                    modifier = Modifier.size(120.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // While running, the ring is indeterminate and ignores progress. After the run
                    // stops, the determinate ring shows the final fraction, so a stopped run keeps
                    // its partial value.
                    if (running) {
                        CircularProgressIndicator(
                            modifier = Modifier.fillMaxSize(),
                            color = accent,
                            trackColor = Color(0xFF38383B),
                            strokeWidth = 8.dp,
                        )
                    } else {
                        CircularProgressIndicator(
                            progress = { animatedProgress },
                            modifier = Modifier.fillMaxSize(),
                            color = accent,
                            trackColor = Color(0xFF38383B),
                            strokeWidth = 8.dp,
                        )
                    }

                    Column(
                        modifier = Modifier.width(72.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = if (totalChecks > 0) {
                                "${(animatedProgress * 100).toInt()}%"
                            } else {
                                "⚡"
                            },
                            color = accent,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                        )
                        // Label order matters: running wins first. Next, a run that planned checks
                        // shows the done label even if it was stopped or failed. A run that quit
                        // at the proxy check leaves totalChecks at 0 and shows the idle label.
                        Text(
                            text = if (running) {
                                "ИЗМЕРЯЕМ"
                            } else if (totalChecks > 0) {
                                "ГОТОВО"
                            } else {
                                "ТЕСТ\nКАНАЛА"
                            },
                            color = Color.White,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                        )
                    }
                }

                if (running) {
                    Text("Идёт проверка…", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    LinearProgressIndicator(progress = { animatedProgress }, modifier = Modifier.fillMaxWidth(), color = accent)
                }

                // Summary values are looked up by exact result name, so each appears only when a
                // result with that name is in the list; a missing one counts as 0.
                val pingMs = results
                .firstOrNull { item -> item.name == "Шлюз · отклик HTTPS" }
                ?.latencyMs
                ?: 0L

                val downloadMbps = results
                .firstOrNull { item -> item.name == "Загрузка с нашего узла" }
                ?.mbps
                ?: 0.0

                val uploadMbps = results
                .firstOrNull { item -> item.name == "Отдача на наш узел" }
                ?.mbps
                ?: 0.0
                // Shown once any of the three values is positive. For example, download 12.345 and
                // upload 0 render as 12.3 and 0.0; format uses the default locale, so the decimal
                // separator may be a comma.
                if (pingMs > 0 || downloadMbps > 0 || uploadMbps > 0) {
                    Text(
                        "↓ " + "%.1f".format(downloadMbps) + " Мбит/с    ↑ " + "%.1f".format(uploadMbps) + " Мбит/с    ◷ " + pingMs + " мс",
                        color = accent,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                Text(status, color = Color(0xFFCDD0D5), style = MaterialTheme.typography.bodyMedium)
            }
        }

        Text("Наборы проверок", color = Color.White, style = MaterialTheme.typography.titleMedium)

        // Launches one suite run. It is a local function rebuilt on each recomposition, but it
        // only reads and writes remembered state, so the running job keeps updating the same
        // slots. Resetting results and totalChecks before the launch makes the ring restart from 0
        // instead of showing the previous run.
        fun start(group: String) {
            if (running) return
            results.clear()
            totalChecks = 0
            running = true
            status = "Проверяем локальный прокси…"
            job = scope.launch {
                try {
                    // Runs the proxy probe off the main thread. On false, the early return still
                    // passes through finally, which clears running and job.
                    if (!withContext(Dispatchers.IO) { isProxyReady() }) {
                        status = "Нет локального входа диагностики. Подключите VPN с профилем новой беты."
                        return@launch
                    }
                    val catalog = ctx.assets.open("serega-diagnostics-catalog.json").bufferedReader().use { it.readText() }
                    // 'all' is a wildcard that keeps every catalog target. Any other key keeps
                    // only the targets whose group equals it, so a key with no targets gives an
                    // empty list.
                    val selected = SpeedProbe.targets(catalog).filter { group == "all" || it.group == group }
                    // The core suite adds three channel checks, the video suite one stream check.
                    val coreChecks = if (group == "core" || group == "all") 3 else 0
                    val videoChecks = if (group == "video" || group == "all") 1 else 0
                    // For example, 'core' with 2 core targets plans 2 + 3 + 0 = 5 checks, while
                    // 'foreign' plans only its own targets.
                    totalChecks = selected.size + coreChecks + videoChecks
                    // The channel checks run one after another, each on IO, so they never overlap
                    // and their results arrive in latency, download, upload order.
                    if (group == "core" || group == "all") {
                        results += withContext(Dispatchers.IO) { measureLatency() }
                        results += withContext(Dispatchers.IO) { measureDownload() }
                        results += withContext(Dispatchers.IO) { measureUpload() }
                    }
                    if (group == "video" || group == "all") {
                        results += withContext(Dispatchers.IO) { measureVideo() }
                    }
                    // Sites are probed in batches of four, so 10 targets form batches of 4, 4 and
                    // 2. Once the job is cancelled, ensureActive stops the run before the next
                    // batch. Within a batch all probes run in parallel and their results are
                    // appended together, so progress advances by up to four at a time. A probe
                    // that throws cancels its batch siblings, and the exception reaches the catch
                    // below.
                    selected.chunked(4).forEach { chunk ->
                        coroutineContext.ensureActive()
                        results += coroutineScope {
                            chunk.map { target -> async(Dispatchers.IO) { probeSite(target) } }.awaitAll()
                        }
                        status = "Проверено: " + results.size
                    }
                    status = "Готово. Проверено: " + results.size
                } catch (error: CancellationException) {
                    status = "Проверка остановлена."
                } catch (error: Exception) {
                    // Any other failure, such as a missing catalog asset or a throwing probe, ends
                    // the run with the exception message or a generic fallback. Results gathered
                    // so far stay listed.
                    status = "Ошибка: " + (error.message ?: "проверка не удалась")
                } finally {
                    running = false
                    job = null
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth()) {
            SuiteButton("Канал", !running, { start("core") }, Modifier.weight(1f))
            SuiteButton("Видео", !running, { start("video") }, Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            SuiteButton("Зарубежные", !running, { start("foreign") }, Modifier.weight(1f))
            SuiteButton("Россия", !running, { start("russia") }, Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            SuiteButton("Нейросети", !running, { start("ai") }, Modifier.weight(1f))
            SuiteButton("Мессенджеры", !running, { start("messengers") }, Modifier.weight(1f))
        }
        SuiteButton("Проверить всё", !running, { start("all") }, Modifier.fillMaxWidth())
        // The stop button exists only during a run. Cancelling lets the job end through the
        // CancellationException branch and then finally.
        if (running) SuiteButton("Остановить", true, { job?.cancel() }, Modifier.fillMaxWidth())

        Text("Результаты", color = Color.White, style = MaterialTheme.typography.titleMedium)
        results.forEach { result ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF25262B)),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon lookup uses the same result name as the summary. Names without an
                    // entry get no icon and no text indent.
                    ServiceIcon(serviceIconFiles[result.name])
                    Column(
                        modifier = Modifier
                            .padding(start = if (serviceIconFiles.containsKey(result.name)) 10.dp else 0.dp),
                    ) {
                        Text(result.name, color = Color.White, style = MaterialTheme.typography.titleSmall)
                        // Green for statuses that start with 'доступен' or equal 'измерено'; amber
                        // for everything else, including failures.
                        val resultColor = when {
                            result.status.startsWith("доступен") || result.status == "измерено" -> Color(0xFF79E883)
                            else -> Color(0xFFF2B56B)
                        }
                        // The title already shows the name, so the leading 'name · ' part is
                        // stripped. If display() does not start with it, the text is shown
                        // unchanged.
                        Text(result.display().removePrefix(result.name + " · "), color = resultColor, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        Text(
            "Отклик измеряется по HTTPS. Скорость сайта — короткая проба от 64 КБ; видео — тестовый HLS-поток.",
            color = Color(0xFF9EA2AA),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Проверка идёт через текущие правила подключения, включая сплит. Если российский сайт ограничил автопроверку или не ответил ей, строка зелёная: для человека он доступен. Нейросети и мессенджеры: только публичная страница без входа и cookies; это не проверка аккаунта или работы приложения.",
            color = Color(0xFF9EA2AA),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One catalog entry. Its group is compared with the suite key passed to start, where 'all' matches
 * every group.
 */
internal data class SiteTarget(val group: String, val name: String, val url: String)

/**
 * The measurement entry points forward to SpeedProbe. start calls each one through
 * withContext(Dispatchers.IO) or async(Dispatchers.IO), so there they run off the main thread.
 */
internal suspend fun measureLatency(): Result = SpeedProbe.latency()

internal suspend fun measureDownload(): Result = SpeedProbe.download()

internal suspend fun measureUpload(): Result = SpeedProbe.upload()

internal suspend fun measureVideo(): Result = SpeedProbe.video()

internal suspend fun probeSite(target: SiteTarget): Result =
    SpeedProbe.site(target)

/**
 * start checks this first; false stops the run before the catalog is read or totalChecks is set.
 */
internal suspend fun isProxyReady(): Boolean = SpeedProbe.proxyAvailable()

/**
 * Probes every site of the batch in parallel on the IO dispatcher. It returns one Result per target
 * in input order, since awaitAll keeps the deferreds' order; a failing probe cancels its siblings
 * through coroutineScope.
 */
private suspend fun probeBatch(batch: List<SiteTarget>): List<Result> =
    coroutineScope { batch.map { target -> async(Dispatchers.IO) { probeSite(target) } }.awaitAll() }
