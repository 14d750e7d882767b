package com.welrelix.shield.backend

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import app.api.ArgosApi
import java.util.UUID
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

/** The backend stand-in (stubs/BackendStandIn.java) for the tests here, started once, and their small helpers. */
object StandIn {
    val server: BackendStandIn get() = BackendStandIn.startShared()

    /** Runs the main looper until [done] holds: the app's calls run on their own threads and post back. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            if (System.nanoTime() > end) fail("timed out waiting for: $what")
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A call to the stand-in as another phone would make it; returns its JSON answer. */
    fun post(path: String, body: JSONObject): JSONObject {
        server
        val req = Request.Builder().url("https://backend.example$path")
            .post(body.toString().toRequestBody(ArgosApi.jsonMediaType)).build()
        ArgosApi.client.newCall(req).execute().use { return JSONObject(it.body!!.string()) }
    }

    /** Pairs a watcher with device [uuid] through the stand-in; returns the watcher token. */
    fun pairWatcher(uuid: String, nickname: String): String {
        val code = post("/pair/create", JSONObject().put("device_uuid", uuid).put("nickname", nickname)).getString("code")
        return post("/pair/claim", JSONObject().put("code", code).put("watcher_email", "watcher@mail.example"))
            .getString("watcher_token")
    }

    /** Runs [worker] the way WorkManager does: made by its factory, then startWork(). */
    fun runWorker(ctx: Context, worker: Class<out ListenableWorker>): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(ctx)
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor), WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        val future = wm.configuration.workerFactory.createWorkerWithDefaultFallback(ctx, worker.name, params)!!.startWork()
        until(worker.simpleName) { future.isDone }
        return future.get()
    }

    /** The shown view whose text is [text]. */
    fun <T : TextView> view(activity: Activity, text: String): T =
        find(activity.window.decorView) { it is TextView && it.text.toString() == text }
            ?: throw AssertionError("no view \"$text\" in ${texts(activity)}")

    /** The texts shown on [activity]'s screen. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        find<View>(activity.window.decorView) { if (it is TextView && it.text.isNotBlank()) out.add(it.text.toString()); false }
        return out
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> find(view: View, match: (View) -> Boolean): T? {
        if (match(view)) return view as T
        if (view is ViewGroup) for (i in 0 until view.childCount) find<T>(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
