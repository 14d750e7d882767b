/*
 * Builds OkHttpClient instances in three configurations chosen by an integer kind. The companion
 * functions are the only way in, and each call builds a new client. The fast and basic kinds
 * derive from the shared client, so they keep its settings, add RequestInterceptor, and fast also
 * shortens the timeouts. The standard kind starts from an empty builder instead.
 */
package app.api

import app.http.RequestInterceptor
import app.http.sharedHttpClient
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class HttpClientProvider private constructor(private val kind: Int) : () -> OkHttpClient {

    override fun invoke(): OkHttpClient = when (kind) {
        // Fast and basic kinds start from the shared client's builder and add RequestInterceptor.
        KIND_FAST -> {
            val builder: OkHttpClient.Builder = sharedHttpClient().newBuilder()
            builder.addInterceptor(RequestInterceptor())
            builder.connectTimeout(8L, TimeUnit.SECONDS)
            builder.readTimeout(10L, TimeUnit.SECONDS)
            builder.build()
        }
        KIND_BASIC -> {
            val builder: OkHttpClient.Builder = sharedHttpClient().newBuilder()
            builder.addInterceptor(RequestInterceptor())
            builder.build()
        }
        else -> {
            // Any kind other than fast or basic, standard included, starts from a fresh builder
            // rather than sharedHttpClient(), so it gets only these two timeouts.
            val builder = OkHttpClient.Builder()
            builder.connectTimeout(15L, TimeUnit.SECONDS)
            builder.readTimeout(30L, TimeUnit.SECONDS)
            builder.build()
        }
    }

    companion object {
        private const val KIND_STANDARD = 0
        private const val KIND_FAST = 1
        private const val KIND_BASIC = 2

        @JvmStatic
        fun standardClient(): OkHttpClient = HttpClientProvider(KIND_STANDARD).invoke()

        @JvmStatic
        fun fastClient(): OkHttpClient = HttpClientProvider(KIND_FAST).invoke()

        @JvmStatic
        fun basicClient(): OkHttpClient = HttpClientProvider(KIND_BASIC).invoke()
    }
}
