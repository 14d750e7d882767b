/*
 * Gives each thread its own java.util.Random, created the first time that thread reads random.
 */
package app.random

import java.util.Random

public class ThreadLocalRandomProvider : CompatApi() {

    val randomStorage: ThreadLocal<Random> = ThreadLocal.withInitial { Random() }

    public override val random: Random
        get() = randomStorage.get()
}
