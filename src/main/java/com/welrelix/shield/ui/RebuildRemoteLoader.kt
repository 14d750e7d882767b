/*
 * Reloads the watched device's status across threads. invoke runs on the UI thread: it shows a
 * loading text, clears the info list, reads the stored device UUID and watcher token, and starts a
 * background thread with them. fetchAndPost calls ArgosApi.fetchStatus and hands the result to a
 * PairingLoadRunnable through runOnUiThread. applyStatus redraws the badge, headline and four info
 * cards on success, or shows the error message on failure.
 */
package com.welrelix.shield.ui

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.api.ArgosApi
import app.api.Err as ApiError
import app.api.Ok as ApiSuccess
import app.api.PairingSession
import app.api.RemoteStatus
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Reloads the watched device's status on a background thread and shows it
 * on the family status screen. Exceptions while drawing the result are ignored.
 */
internal class RebuildRemoteLoader(
    private val statusText: TextView,
    private val ctx: AppCompatActivity,
    private val info: LinearLayout,
    private val owner: FamilyStatusActivity,
    private val badgeHolder: LinearLayout
) : () -> Unit {
    override fun invoke() {
        // The loading text and the cleared list appear before the thread starts, so old cards are
        // not shown while the fetch is pending.
        statusText.text = Lang.t(ctx, "טוען מצב...", "Загрузка...")
        info.removeAllViews()
        // A missing UUID or token becomes an empty string and is still passed on; the load is not
        // stopped here.
        val deviceUuid = DevicePreferences.getWatchedDeviceUuid(ctx) ?: ""
        val watcherToken = DevicePreferences.getWatcherToken(ctx) ?: ""
        Thread(FamilyStatusRebuildRunnable(ctx, deviceUuid, watcherToken, owner, badgeHolder, statusText, info, 0)).start()
    }

    companion object {
    // Runs off the UI thread; the result is drawn back on the UI thread.
    @JvmStatic
    fun fetchAndPost(
        ctx: AppCompatActivity,
        uuid: String,
        token: String,
        owner: FamilyStatusActivity,
        badgeHolder: LinearLayout,
        statusText: TextView,
        info: LinearLayout
    ) {
        // Either outcome, success or error, is posted back to the UI thread, because the views may
        // only be changed there.
        val res = ArgosApi.fetchStatus(ctx, uuid, token)
        owner.runOnUiThread(PairingLoadRunnable(res, badgeHolder, ctx, statusText, info, owner))
    }

    @JvmStatic
    fun applyStatus(
        res: PairingSession<RemoteStatus>,
        badgeHolder: LinearLayout,
        ctx: AppCompatActivity,
        statusText: TextView,
        info: LinearLayout,
        owner: FamilyStatusActivity
    ) {
        // The whole redraw sits in a try with an empty catch. An exception partway through leaves
        // whatever views were already added.
        try {
            when (res) {
                is ApiSuccess -> {
                    val s = res.value
                    // Maps overall to a badge level: "ok" gives 0, "alert" gives 2, and any other
                    // value gives 1. For example, "warn" or an empty string gives 1.
                    val alert = if (s.overall == "ok") 0 else if (s.overall == "alert") 2 else 1
                    // Clearing first keeps repeated reloads from stacking several badges.
                    badgeHolder.removeAllViews()
                    badgeHolder.addView(ArgosUi.statusBadge(ctx, alert))

                    // This uses the same three-way split as the badge level, so headline and badge
                    // agree. Any value other than "ok" or "alert" gets the check-on-him text.
                    val (heTitle, ruTitle) = when (s.overall) {
                        "ok" -> "הכל בסדר אצלו" to "У него всё в порядке"
                        "alert" -> "שימו לב, יש התראה דחופה" to "Внимание, срочное оповещение"
                        else -> "כדאי לבדוק מה שלומו" to "Стоит проверить, как он"
                    }
                    statusText.text = Lang.t(ctx, heTitle, ruTitle)

                    // Clearing again here means the four cards replace any content added since
                    // invoke cleared the list.
                    info.removeAllViews()
                    info.addView(owner.infoCard(
                        ctx,
                        Lang.t(ctx, "מתי ראינו לאחרונה שהכל טוב", "Когда последний раз всё было хорошо"),
                        owner.minutesHe(ctx, s.minutesSinceHeartbeat)
                    ))
                    // A null battery level shows the "unknown" text; otherwise 57 becomes "57%".
                    val batteryValue = s.batteryLevel?.let { "$it%" }
                        ?: Lang.t(ctx, "לא ידוע", "Неизвестно")
                    info.addView(owner.infoCard(
                        ctx,
                        Lang.t(ctx, "סוללה בטלפון שלו", "Батарея на его телефоне"),
                        batteryValue
                    ))
                    info.addView(owner.infoCard(
                        ctx,
                        Lang.t(ctx, "איפה הוא כנראה נמצא", "Где он примерно находится"),
                        owner.presenceHe(ctx, s.networkType)
                    ))
                    // Only critical and high issues are counted. For example, 1 critical and 2
                    // high gives 3, shown in the card's count text, while 0 shows the calm text.
                    val openIssues = s.openCritical + s.openHigh
                    info.addView(owner.infoCard(
                        ctx,
                        Lang.t(ctx, "דברים שדורשים תשומת לב", "Что требует внимания"),
                        if (openIssues == 0) {
                            Lang.t(ctx, "אין, הכל רגוע", "Ничего, всё спокойно")
                        } else {
                            Lang.t(ctx, "$openIssues דברים, כדאי לבדוק", "$openIssues пунктов, стоит проверить")
                        }
                    ))
                }
                is ApiError -> {
                    // On error, the API message is shown as-is. The badge holder is not cleared,
                    // so a badge from an earlier load stays visible.
                    statusText.text = res.message
                }
            }
        } catch (_: Exception) {
        }
    }
    }
}
