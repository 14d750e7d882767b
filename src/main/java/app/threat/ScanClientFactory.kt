/*
 * Derives OkHttp clients from the shared client, choosing settings by v: 0 adds a
 * RequestInterceptor with 8/12 second timeouts, and any other value uses 5/10 seconds.
 */
package app.threat

import app.http.RequestInterceptor
import app.http.sharedHttpClient
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal class ScanClientFactory(private val v: Int) : () -> OkHttpClient {

    override fun invoke(): OkHttpClient = when (v) {
        0 ->
            sharedHttpClient().newBuilder().apply {
                addInterceptor(RequestInterceptor())
                connectTimeout(8, TimeUnit.SECONDS)
                readTimeout(12, TimeUnit.SECONDS)
            }.build()

        else ->
            sharedHttpClient().newBuilder().apply {
                connectTimeout(5, TimeUnit.SECONDS)
                readTimeout(10, TimeUnit.SECONDS)
            }.build()
    }

    /**
     * Each constant is a factory, not a client, so every invocation builds a new client.
     */
    companion object {
        val INTERCEPTED_CLIENT: ScanClientFactory = ScanClientFactory(0)
        val FAST_CLIENT: ScanClientFactory = ScanClientFactory(1)
    }
}
