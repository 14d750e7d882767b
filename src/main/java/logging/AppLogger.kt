package logging

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app log: each line goes to Logcat and to a bounded file in filesDir, whose tail is the short
 * technical log that feedback sends.
 */
object AppLogger {
    private const val TAG = "ARGOS"
    private const val FILE = "argos_log.txt"
    /**
     * When the file grows past MAX_BYTES, only its newest KEEP_BYTES are kept.
     */
    private const val MAX_BYTES = 64 * 1024
    private const val KEEP_BYTES = 32 * 1024

    /**
     * The application context from the last call that had one, for callers without a context.
     */
    @Volatile private var appContext: Context? = null

    fun log(ctx: Context, msg: String) {
        // The application context is kept so that no Activity is held by this object. The passed
        // context is used only when that is null.
        try { appContext = ctx.applicationContext ?: ctx } catch (_: Exception) {}
        log(msg)
    }

    /** Logs through the context seen last; before any, the line goes to Logcat only. */
    fun log(msg: String) {
        // Logging must never make the calling feature fail, so every failure is swallowed.
        try { Log.i(TAG, msg) } catch (_: Exception) {}
        val ctx = appContext ?: return
        try {
            // tail() locks the same object, so a read never sees a file halfway through a trim.
            synchronized(this) {
                val f = File(ctx.filesDir, FILE)
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                f.appendText("$stamp $msg\n", Charsets.UTF_8)
                if (f.length() > MAX_BYTES) {
                    val text = f.readText(Charsets.UTF_8)
                    // The cut starts at a line break, so the kept part begins with a whole line.
                    val cut = text.indexOf('\n', text.length - KEEP_BYTES).let { if (it < 0) 0 else it + 1 }
                    f.writeText(text.substring(cut), Charsets.UTF_8)
                }
            }
        } catch (_: Exception) {}
    }

    /** The newest [maxLines] lines of the log file; empty when there is none. */
    fun tail(ctx: Context, maxLines: Int = 100): String = try {
        synchronized(this) {
            val f = File(ctx.filesDir, FILE)
            // A maxLines of 0 gives an empty string.
            if (!f.exists()) "" else f.readLines(Charsets.UTF_8).takeLast(maxLines).joinToString("\n")
        }
    } catch (_: Exception) {
        ""
    }
}
