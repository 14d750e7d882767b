package app.inject

import java.util.concurrent.Executor
import h3.F_2
import q2.d_2
import q2.p_2

/**
 * Each kind resolves one Executor from the container, keyed by a p2 qualifier class, and wraps it
 * in F_2.
 */
class ExecutorFactory private constructor(private val kind: Int) : d_2 {

    override fun d(container: I.d_2): Any = when (kind) {
        KIND_IO -> F_2(container.c(p_2(p2.a_2::class.java, Executor::class.java)) as Executor)
        KIND_DEFAULT -> F_2(container.c(p_2(p2.c_2::class.java, Executor::class.java)) as Executor)
        KIND_LIGHTWEIGHT -> F_2(container.c(p_2(p2.b_2::class.java, Executor::class.java)) as Executor)
        else -> F_2(container.c(p_2(p2.d_2::class.java, Executor::class.java)) as Executor)
    }

    companion object {
        private const val KIND_IO = 0
        private const val KIND_DEFAULT = 1
        private const val KIND_LIGHTWEIGHT = 2
        private const val KIND_MAIN = 3

        @JvmStatic
        fun io(): ExecutorFactory = ExecutorFactory(KIND_IO)

        @JvmStatic
        fun default(): ExecutorFactory = ExecutorFactory(KIND_DEFAULT)

        @JvmStatic
        fun lightweight(): ExecutorFactory = ExecutorFactory(KIND_LIGHTWEIGHT)

        @JvmStatic
        fun mainThread(): ExecutorFactory = ExecutorFactory(KIND_MAIN)
    }
}
