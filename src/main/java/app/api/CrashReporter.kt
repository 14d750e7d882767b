package app.api

import android.content.Context
import android.util.Log

/**
 * Keeps the report of a crash for the next start, which sends it (see DeferredRunnable).
 */
object CrashReporter {
    private const val PREF = "argos_crash"

    /**
     * Saved with commit() rather than apply(), because the process is about to die and a
     * background write would be lost.
     */
    fun reportCrash(ctx: Context, threadName: String, throwable: Throwable) {
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("pending_msg", "$threadName: $throwable")
                .putString("pending_stack", Log.getStackTraceString(throwable))
                .commit()
        } catch (_: Exception) {}
    }
}
