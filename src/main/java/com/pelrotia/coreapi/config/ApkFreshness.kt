package com.pelrotia.coreapi.config

/**
 * Detects whether the APK was replaced since the most recent boot.
 *
 * The boot epoch is `now - elapsedRealtime`; an update time later than that
 * epoch plus a tolerance means the replacement happened after the last boot.
 */
object ApkFreshness {
    const val DEFAULT_TOLERANCE_MS = 10_000L

    /**
     * Example: now 1_000_000, elapsed 400_000 gives boot epoch 600_000; replaced only if updated
     * after 610_000.
     */
    fun replacedSinceBoot(
        lastUpdateTimeMs: Long,
        nowMs: Long,
        elapsedRealtimeMs: Long,
        toleranceMs: Long = DEFAULT_TOLERANCE_MS,
    ): Boolean = lastUpdateTimeMs > (nowMs - elapsedRealtimeMs) + toleranceMs
}
