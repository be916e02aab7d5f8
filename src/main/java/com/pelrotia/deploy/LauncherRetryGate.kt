package com.pelrotia.deploy

/**
 * Backs off repeated launcher provision passes. A SETTLED outcome lets the next pass run at once;
 * after a FAILED outcome the wait following the n-th consecutive failure is `base * 2^(n-1)`,
 * capped at [maxMs].
 *
 * NETWORK differs from FAILED: a connectivity-regained pass runs immediately, any other pass waits
 * [baseMs] after the last attempt.
 */
class LauncherRetryGate(
    private val baseMs: Long = 30_000L,
    private val maxMs: Long = 30 * 60_000L,
) {
    private var last = LauncherProvisionOutcome.SETTLED
    private var failures = 0
    private var lastAtMs = 0L

    /**
     * For base 30 s: 1 failure → 30 s, 2 → 60 s, 6 → 960 s, 7 → 1920 s capped to 1800 s. The shift
     * is clamped at 20 so it cannot overflow.
     */
    private fun waitAfterFailureMs(): Long = (baseMs shl (failures - 1).coerceIn(0, 20)).coerceAtMost(maxMs)

    @Synchronized
    fun mayRun(
        nowMs: Long,
        networkReturned: Boolean,
    ): Boolean =
        when (last) {
            LauncherProvisionOutcome.SETTLED -> true
            LauncherProvisionOutcome.NETWORK -> networkReturned || nowMs - lastAtMs >= baseMs
            LauncherProvisionOutcome.FAILED -> nowMs - lastAtMs >= waitAfterFailureMs()
        }

    @Synchronized
    fun record(
        outcome: LauncherProvisionOutcome,
        nowMs: Long,
    ) {
        last = outcome
        lastAtMs = nowMs
        // NETWORK and SETTLED both reset the failure count.
        failures = if (outcome == LauncherProvisionOutcome.FAILED) failures + 1 else 0
    }
}
