/*
 * Logs, reports and restarts the monitor service on an uncaught exception, then hands it to the
 * earlier handler, if any.
 */
package app.crash

import app.api.CrashReporter
import logging.AppLogger
import com.welrelix.shield.ArgosApp
import com.welrelix.shield.services.ArgosMonitorService

class CrashReportHandler(
    private val app: ArgosApp,
    private val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Each step has its own try, so an Exception in one does not skip the later steps or the
        // delegation.
        try {
            AppLogger.log(app.applicationContext, "UNCAUGHT in ${thread.name}: ${throwable.message}")
        } catch (_: Exception) { }
        try {
            CrashReporter.reportCrash(app.applicationContext, thread.name, throwable)
        } catch (_: Exception) { }
        try {
            ArgosMonitorService.start(app.applicationContext)
        } catch (_: Exception) { }
        defaultHandler?.uncaughtException(thread, throwable)
    }
}
