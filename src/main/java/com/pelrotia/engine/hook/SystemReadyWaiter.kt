package com.pelrotia.engine.hook

private const val FAST_POLL_ATTEMPTS = 600L

/**
 * Blocks the caller until [isReady] returns true: polls every 100 ms for the first
 * [FAST_POLL_ATTEMPTS] attempts, then once per second. [onSlowBoot] runs once when the fast
 * phase is exhausted.
 */
internal inline fun waitUntilSystemReady(isReady: () -> Boolean, sleep: (Long) -> Unit = { Thread.sleep(it) }, onSlowBoot: () -> Unit) {
    var attempts = 0L
    while (!isReady()) {
        // The fast phase lasts 600 × 100 ms = 60 s. attempts equals 600 only once, so onSlowBoot
        // runs at most once, and never if ready immediately.
        if (attempts == FAST_POLL_ATTEMPTS) onSlowBoot()
        sleep(if (attempts < FAST_POLL_ATTEMPTS) 100L else 1_000L)
        attempts++
    }
}
