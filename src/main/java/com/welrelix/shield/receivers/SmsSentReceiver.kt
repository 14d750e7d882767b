/*
 * Records the sent result of one SMS part and recomputes an overall status from per-index keys in
 * argos_wellness. Each retry_st_<index> is set to SENT or FAILED, then the retry_phones list
 * decides whether every number is SENT. The aggregate goes to last_sms_status with a timestamp and
 * kind, and once all are SENT the retry bookkeeping is cleared.
 */
package com.welrelix.shield.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** מקבל את תוצאת השליחה של כל חלק בהודעה ומעדכן את הסטטוס הכולל */
class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val ctx = context?.applicationContext ?: return
        try {
            val code = resultCode
            // A missing pidx gives -1, which skips the per-part update but still recomputes the
            // aggregate.
            val idx = intent?.getIntExtra("pidx", -1) ?: -1
            val ok = code == android.app.Activity.RESULT_OK
            val kind = intent?.getStringExtra("kind") ?: ""

            val p = ctx.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
            if (idx >= 0) {
                // sticky FAILED — once this part has failed it stays FAILED
                val currentStatus = p.getString("retry_st_$idx", "") ?: ""
                // Only a success on a part not already FAILED yields SENT: an empty current status
                // with ok gives SENT, while FAILED with ok stays FAILED.
                val newStatus = if (!ok && currentStatus != "FAILED") "FAILED" else if (ok && currentStatus != "FAILED") "SENT" else "FAILED"
                p.edit().putString("retry_st_$idx", newStatus).apply()
            }
            
            val phones = (p.getString("retry_phones", "") ?: "").split("\n").filter { it.isNotBlank() }
            val total = phones.size
            // For example, two phones with statuses SENT and missing: the missing index defaults
            // to PENDING, so allDone is false. An empty phone list is never done.
            val allDone = if (total>0) (0 until total).all { p.getString("retry_st_$it", "PENDING") == "SENT" } else false
            
            // A FAILED number keeps the whole alert FAILED until its retry goes through.
            val failed = (0 until total).any { p.getString("retry_st_$it", "") == "FAILED" }
            // This call's own failure makes the aggregate FAILED even when no stored index is
            // FAILED; otherwise it stays PENDING until every index is SENT.
            val agg = if (allDone) "SENT" else if (!ok || failed) "FAILED" else "PENDING"
            
            val wr = p.edit().putString("last_sms_status", agg)
                .putLong("last_sms_result_ms", System.currentTimeMillis())
                .putString("last_sms_kind", kind)
                
            if (allDone) {
                wr.remove("retry_body").remove("retry_kind").remove("retry_phones").remove("retry_ts").remove("retry_attempts")
                for (i in phones.indices) wr.remove("retry_st_$i")
            }
            wr.apply()
        } catch (e: Exception) {}
    }
}
