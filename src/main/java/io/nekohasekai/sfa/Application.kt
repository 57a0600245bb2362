/*
 * Sets the process-wide application reference at startup, then has each of the three report
 * managers recount its unread reports from disk.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.bg.CrashReportManager
import io.nekohasekai.sfa.bg.OOMReportManager
import io.nekohasekai.sfa.bg.PowerReportManager

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
        CrashReportManager.refresh(this)
        OOMReportManager.refresh(this)
        PowerReportManager.refresh(this)
    }

    companion object {
        lateinit var application: Application
    }
}
