package app.api

import android.content.Context

/**
 * Uploads a new push token for the watched device; runs on its own thread because the call blocks.
 */
class TokenUploadTask(
    private val ctx: Context,
    private val deviceUuid: String,
    private val watcherToken: String,
    private val fcmToken: String
) : Runnable {
    override fun run() {
        ArgosApi.registerPush(ctx, deviceUuid, watcherToken, fcmToken)
    }
}
