package com.welrelix.shield.scam

/** The threads a step starts with `Thread { }` (named Thread-N) since [before], waited for, with those they start. */
fun joinWorkers(before: Set<Thread>) {
    // Runs again after each round, because a joined worker may have started new threads.
    while (true) {
        val fresh = Thread.getAllStackTraces().keys.filter { it !in before && it.isAlive && it.name.startsWith("Thread-") }
        if (fresh.isEmpty()) return
        // Each wait is capped at 10 s, so a stuck thread cannot hang the test.
        fresh.forEach { it.join(10_000) }
    }
}

fun liveThreads(): Set<Thread> = Thread.getAllStackTraces().keys.toSet()
