package app.random

import local.ThreadLocalValue
import java.util.Random

public class ThreadLocalRandomProvider : CompatApi() {

    /**
     * The cast in the getter assumes this storage yields a Random for each thread.
     */
    val randomStorage = ThreadLocalValue(2)

    /**
     * Each call reads through the thread-local storage, so callers on different threads are not
     * meant to share one instance.
     */
    public override val random: Random
        get() = randomStorage.get() as Random
}
