/*
 * Groups the live connection list into per-app traffic totals and shows them in a dark bottom
 * sheet, one card per app. seregaAppTraffic builds the sorted AppTraffic list that
 * SeregaTrafficSheet takes as input. Each row then looks up its package's icon and label through
 * PackageManager, remembered per package name. Drawable.toBitmap turns whatever drawable the
 * system returns into a bitmap that Compose can draw. The sheet shows a not-connected message, an
 * empty-list message, or the rows, in that order of precedence.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.compose.model.Connection

/**
 * Aggregates active connections by package name (falling back to the user name,
 * then "system") and sorts by total traffic, descending.
 */
fun seregaAppTraffic(connections: List<Connection>): List<AppTraffic> {
    // LinkedHashMap keeps first-seen order, and the sort below is stable, so apps with equal
    // totals stay in connection-list order.
    val grouped = LinkedHashMap<String, AppTraffic>()
    for (conn in connections) {
        if (!conn.isActive) continue
        // A blank package name is treated as absent, so it never becomes an empty-string key and
        // falls through to the user name or "system".
        val pkg = conn.processInfo?.packageNames?.firstOrNull()?.takeIf { it.isNotBlank() }
        val key = pkg
            ?: conn.processInfo?.userName?.takeIf { it.isNotBlank() }
            ?: "system"
        val existing = grouped[key]
        // Each matching connection replaces the entry with fresh running sums. For example, two
        // active connections of one package with downloads 100 and 50 end as download 150 and
        // count 2. The packageName keeps any value already recorded when the current one is null.
        grouped[key] = AppTraffic(
            key,
            packageName = pkg ?: existing?.packageName,
            download = (existing?.download ?: 0L) + conn.download,
            upload = (existing?.upload ?: 0L) + conn.upload,
            count = (existing?.count ?: 0) + 1,
        )
    }
    // Apps are ranked by combined download plus upload, highest first.
    return grouped.values.sortedByDescending { it.download + it.upload }
}

private fun Drawable.toBitmap(): Bitmap {
    // A drawable that already wraps a bitmap returns that bitmap without drawing.
    if (this is BitmapDrawable && this.bitmap != null) return this.bitmap
    // Intrinsic sizes can be -1 for drawables with no natural size, and Bitmap.createBitmap
    // rejects non-positive dimensions, so both are clamped to at least 1.
    val width = intrinsicWidth.coerceAtLeast(1)
    val height = intrinsicHeight.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

/**
 * Exposes only the icon from the remembered icon-and-label lookup.
 */
@Composable
fun rememberSeregaAppIcon(packageName: String?): ImageBitmap? =
    rememberSeregaAppFace(packageName)?.icon

// Loads the installed app's icon and label; null if the package is unknown.
@Composable
private fun rememberSeregaAppFace(packageName: String?): AppFace? {
    val context = LocalContext.current
    // Null or blank names return null without querying PackageManager.
    if (packageName.isNullOrBlank()) return null
    return remember(packageName) {
        // runCatching turns a lookup failure, such as an uninstalled package, into null. That null
        // is remembered too, so the lookup is not retried while the package name stays the same.
        runCatching {
            val pm = context.packageManager
            val info = pm.getApplicationInfo(packageName, 0)
            AppFace(
                icon = info.loadIcon(pm).toBitmap().asImageBitmap(),
                label = info.loadLabel(pm).toString(),
            )
        }.getOrNull()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeregaTrafficSheet(apps: List<AppTraffic>, connected: Boolean, onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = Color(0xFF151517),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Приложения",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Кто сейчас использует соединение, включая системные.",
                color = Color(0xFF9A9AA1),
            )
            // Connection state is checked before emptiness, so a disconnected VPN always shows the
            // connect prompt, even with an empty list.
            if (!connected) {
                Text("Подключите VPN, чтобы увидеть приложения.", color = Color.White)
            } else if (apps.isEmpty()) {
                Text("Сейчас активных приложений нет.", color = Color.White)
            } else {
                apps.forEach { AppTrafficRow(it) }
            }
        }
    }
}

@Composable
private fun AppTrafficRow(app: AppTraffic) {
    val face = rememberSeregaAppFace(app.packageName)
    // The title falls back from the installed label to the raw package name, then to "Система" for
    // entries grouped by user name or "system".
    val title = face?.label ?: app.packageName ?: "Система"
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            face?.icon?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(32.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )
            }
            // weight(1f) lets the name column take the free width, pushing the speed column to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Color.White, fontWeight = FontWeight.Bold)
                Text("${app.count} соед.", color = Color(0xFF9A9AA1))
            }
            Column(horizontalAlignment = Alignment.End) {
                // The download and upload figures are labelled as per-second rates, each formatted
                // by Libbox.formatBytes.
                Text("↓ ${Libbox.formatBytes(app.download)}/с", color = Color(0xFFFEE030))
                Text("↑ ${Libbox.formatBytes(app.upload)}/с", color = Color.White)
            }
        }
    }
}
