/*
 * Builds a new OkHttp client on each call, with a 10 second connect and 15 second read timeout.
 */
package app.http

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object LongTimeoutClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient =
        OkHttpClient.Builder().apply {
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(15, TimeUnit.SECONDS)
        }.build()
}
