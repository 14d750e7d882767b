package app.http

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Each call builds a new client with 10 s and 15 s, longer than both scan client variants.
 */
internal object LongTimeoutClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient(
        OkHttpClient.Builder().apply {
            b(10, TimeUnit.SECONDS)
            c(15, TimeUnit.SECONDS)
        }
    )
}
