package app.api

import app.net.BaseClient
import app.net.ClientInterceptor
import java.util.concurrent.TimeUnit
import p3.p_2
import p3.q_2

/**
 * Each call to invoke builds a new client; nothing is cached here.
 */
class HttpClientProvider private constructor(private val kind: Int) : () -> q_2 {

    override fun invoke(): q_2 = when (kind) {
        // Fast and basic kinds start from the shared BaseClient builder and add ClientInterceptor.
        KIND_FAST -> {
            val builder: p_2 = BaseClient.get().a()
            builder.a(ClientInterceptor())
            builder.b(8L, TimeUnit.SECONDS)
            builder.c(10L, TimeUnit.SECONDS)
            q_2(builder)
        }
        KIND_BASIC -> {
            val builder: p_2 = BaseClient.get().a()
            builder.a(ClientInterceptor())
            q_2(builder)
        }
        else -> {
            val builder = p_2()
            builder.b(15L, TimeUnit.SECONDS)
            builder.c(30L, TimeUnit.SECONDS)
            q_2(builder)
        }
    }

    companion object {
        private const val KIND_STANDARD = 0
        private const val KIND_FAST = 1
        private const val KIND_BASIC = 2

        @JvmStatic
        fun standardClient(): q_2 = HttpClientProvider(KIND_STANDARD).invoke()

        @JvmStatic
        fun fastClient(): q_2 = HttpClientProvider(KIND_FAST).invoke()

        @JvmStatic
        fun basicClient(): q_2 = HttpClientProvider(KIND_BASIC).invoke()
    }
}
