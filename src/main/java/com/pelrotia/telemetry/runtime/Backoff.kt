package com.pelrotia.telemetry.runtime

/** Backoff schedule: base 5 s doubling per consecutive delivery failure, cap 5 min. */
internal object Backoff {
    const val BASE_MS = 5_000L
    const val CAP_MS = 300_000L

    /**
     * Delay before the next try given [consecutiveFailures]; none when there were no failures.
     * 1 failure -> 5 s, 2 -> 10 s, 3 -> 20 s, ... , capped at 5 min.
     */
    fun delayMs(consecutiveFailures: Int): Long {
        if (consecutiveFailures <= 0) return 0L
        // Capping the shift keeps the Long shift far from overflow. Seven failures give 5 s × 64 =
        // 320 s, capped to 300 s.
        val shift = (consecutiveFailures - 1).coerceAtMost(16)
        return (BASE_MS shl shift).coerceAtMost(CAP_MS)
    }
}
