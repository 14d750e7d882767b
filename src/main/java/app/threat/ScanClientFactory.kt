package app.threat

import app.http.RequestInterceptor
import app.http.sharedHttpClient
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * v = 0 adds a RequestInterceptor and uses 8 s and 12 s. Any other value uses 5 s and 10 s. Both
 * start from sharedHttpClient, and each call builds a new client.
 */
internal class ScanClientFactory(private val v: Int) : () -> OkHttpClient {

    override fun invoke(): OkHttpClient = when (v) {
        0 -> OkHttpClient(
            sharedHttpClient().newBuilder().apply {
                a(RequestInterceptor())
                b(8, TimeUnit.SECONDS)
                c(12, TimeUnit.SECONDS)
            }
        )

        else -> OkHttpClient(
            sharedHttpClient().newBuilder().apply {
                b(5, TimeUnit.SECONDS)
                c(10, TimeUnit.SECONDS)
            }
        )
    }

    companion object {
        val INTERCEPTED_CLIENT: ScanClientFactory = ScanClientFactory(0)
        val FAST_CLIENT: ScanClientFactory = ScanClientFactory(1)
    }
}
