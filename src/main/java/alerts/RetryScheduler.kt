package alerts

import android.content.Context
import com.welrelix.shield.services.WellnessSmsSender

/** Resends the family SMS parts that failed, when such a retry is queued. */
object RetryScheduler {

    /** Runs [WellnessSmsSender.retryPending] if a retry body is stored. */
    fun schedule(ctx: Context) {
        try {
            val queued = ctx.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
                .getString("retry_body", null) != null
            if (queued) WellnessSmsSender.retryPending(ctx)
        } catch (_: Exception) {}
    }
}
