package io.nekohasekai.sfa.compose.screen.tools

import android.content.Context
import android.net.Uri
import java.io.File

// Copies the zipped report to the chosen document; failures are ignored.
internal suspend fun saveCrashReportZip(context: Context, uri: Uri, zipFile: File) {
    runCatching {
        // A null stream from the resolver skips the copy silently, just like a thrown error.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            zipFile.inputStream().use { input -> input.copyTo(output) }
        }
    }
}
