/*
 * KILL_SECONDS sets the watchdog's sleep. KILLED_NEAR_DEADLINE_MS sits 100 ms below that 10 s, so
 * signal deaths that late count as timeouts.
 */
package com.pelrotia.shell

/** Shared deadlines for commands launched by deliberate user input. */
internal object UserCommandDeadline {
    const val KILL_SECONDS = 10L
    const val WATCHDOG_SECONDS = 11L

    const val WATCHDOG_MS = 11_000L

    /**
     * Conservative evidence that the kill deadline was reached: a
     * SIGKILL/SIGTERM exit arriving this late is attributed to it.
     */
    const val KILLED_NEAR_DEADLINE_MS = 9_900L
}
