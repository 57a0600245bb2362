package io.nekohasekai.sfa.bg

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Counts the reports in its own folder under filesDir that have not been opened yet. */
open class ReportManager(private val folder: String) {
    private val unread = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = unread.asStateFlow()

    fun directory(context: Context) = File(context.filesDir, folder)

    /** A report is unread until a "<name>.read" marker stands beside it. */
    fun refresh(context: Context) {
        val files = directory(context).listFiles().orEmpty().map { it.name }.toSet()
        unread.value = files.count { !it.endsWith(".read") && "$it.read" !in files }
    }

    fun markRead(context: Context, name: String) {
        File(directory(context), "$name.read").createNewFile()
        refresh(context)
    }
}

object CrashReportManager : ReportManager("crash_reports")

object OOMReportManager : ReportManager("oom_reports")

object PowerReportManager : ReportManager("power_reports")
