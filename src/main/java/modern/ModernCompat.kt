package modern

import app.random.CompatApi
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * API 34 and newer: the platform ThreadLocalRandom is used directly.
 */
class ModernCompat : CompatApi() {
    /**
     * Read on each access, because a ThreadLocalRandom belongs to the thread that fetched it.
     */
    override val random: Random
        get() = ThreadLocalRandom.current()
}
