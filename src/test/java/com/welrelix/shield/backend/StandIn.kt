package com.welrelix.shield.backend

import android.content.Context
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.impl.WorkManagerImpl
import app.api.ArgosApi
import com.welrelix.shield.services.workerParams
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
        // Ten seconds in nanoseconds. nanoTime is not moved by clock changes.
        val end = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            if (System.nanoTime() > end) fail("timed out waiting for: $what")
            Thread.sleep(5)
            // Robolectric runs posted work only when the main looper is idled, so this loop must
            // drive it.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A call to the stand-in as another phone would make it; returns its JSON answer. */
    fun post(path: String, body: JSONObject): JSONObject {
        server
        val req = Request.Builder().url("https://backend.example$path")
            .post(body.toString().toRequestBody(ArgosApi.jsonMediaType)).build()
        // use closes the response. A missing body or a non-JSON answer throws.
        ArgosApi.client.newCall(req).execute().use { return JSONObject(it.body!!.string()) }
    }

    /** Pairs a watcher with device [uuid] through the stand-in; returns the watcher token. */
    fun pairWatcher(uuid: String, nickname: String): String {
        // Create, then claim: the same two steps the pairing screens take.
        val code = post("/pair/create", JSONObject().put("device_uuid", uuid).put("nickname", nickname)).getString("code")
        return post("/pair/claim", JSONObject().put("code", code).put("watcher_email", "watcher@mail.example"))
            .getString("watcher_token")
    }

    /** Runs [worker] the way WorkManager does: made by its factory, then startWork(). */
    fun runWorker(ctx: Context, worker: Class<out ListenableWorker>): ListenableWorker.Result {
        // The configured factory is used. createWorkerWithDefaultFallback makes the worker by
        // reflection when the factory returns null.
        val factory = WorkManagerImpl.getInstance(ctx).configuration.workerFactory
        val future = factory.createWorkerWithDefaultFallback(ctx, worker.name, workerParams(ctx))!!.startWork()
        // The looper is idled until the future is done, so get() does not block.
        until(worker.simpleName) { future.isDone }
        return future.get()
    }
}
