package io.nekohasekai.sfa.compose.screen.tools

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.ReportManager
import io.nekohasekai.sfa.compose.screen.settings.TitledScreen
import io.nekohasekai.sfa.compose.topbar.LocalScaffoldPadding
import io.nekohasekai.sfa.compose.topbar.OverrideTopBar
import java.io.File
import java.text.DateFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun time(file: File) = DateFormat.getDateTimeInstance().format(file.lastModified())

/** The reports in the manager's folder, newest first; opening one marks it read. */
@Composable
fun ReportListScreen(navController: NavController, manager: ReportManager, title: String, route: String) {
    val context = LocalContext.current
    val reports = remember {
        manager.directory(context).listFiles().orEmpty().filter { !it.name.endsWith(".read") }.sortedByDescending { it.lastModified() }
    }
    TitledScreen(navController, title) {
        if (reports.isEmpty()) Text(stringResource(R.string.report_none), Modifier.padding(18.dp), color = Color(0xFF9A9AA1))
        // The reports sit in one dark rounded card, as on the SEREGA settings screen; the rows stay
        // transparent so the card shows through.
        else Card(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            reports.forEach { file ->
                ListItem(
                    headlineContent = { Text(file.name) },
                    supportingContent = { Text(time(file)) },
                    modifier = Modifier.clickable {
                        manager.markRead(context, file.name)
                        navController.navigate("$route/${Uri.encode(file.name)}")
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}

@Composable
private fun ActionButton(label: String, icon: @Composable () -> Unit, onClick: () -> Unit) =
    IconButton(onClick, Modifier.semantics { contentDescription = label }, content = icon)

/** One report's text and metadata; Share saves it zipped where the user picks, Delete removes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportDetailScreen(navController: NavController, manager: ReportManager, title: String, name: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = File(manager.directory(context), name)
    val text = remember { file.readText() }
    val metadata = remember { listOf(name, Libbox.formatBytes(file.length()), time(file)) }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                val zip = File(context.cacheDir, "$name.zip")
                ZipOutputStream(zip.outputStream()).use { out ->
                    out.putNextEntry(ZipEntry(name))
                    file.inputStream().use { it.copyTo(out) }
                }
                saveCrashReportZip(context, uri, zip)
            }
        }
    }
    OverrideTopBar {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { ActionButton(stringResource(R.string.back), arrowBackIcon) { navController.navigateUp() } },
            actions = {
                ActionButton(stringResource(R.string.share), shareIcon) { save.launch("$name.zip") }
                ActionButton(stringResource(R.string.delete), deleteIcon) {
                    file.delete()
                    File(manager.directory(context), "$name.read").delete()
                    manager.refresh(context)
                    navController.navigateUp()
                }
            },
        )
    }
    Column(Modifier.fillMaxSize().padding(LocalScaffoldPadding.current).verticalScroll(rememberScrollState()).padding(18.dp)) {
        // The text and its metadata in a dark rounded card, as on the SEREGA settings screen.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1C20)),
        ) {
            Column(Modifier.padding(18.dp), Arrangement.spacedBy(8.dp)) {
                Text(text)
                reportMetadataText()
                metadata.forEach { Text(it, color = Color(0xFF9A9AA1)) }
            }
        }
    }
}
