package cache

import java.util.concurrent.ConcurrentHashMap

/**
 * App-wide in-memory cache; ArgosApp.onTrimMemory clears it when memory runs low.
 */
class CacheManager private constructor() {
    val cache: MutableMap<String, Any> = ConcurrentHashMap()

    companion object {
        private val INSTANCE = CacheManager()

        @JvmStatic
        fun getInstance(): CacheManager = INSTANCE
    }
}
