/*
 * Checks Backoff.delayMs: zero for attempts at or below 0, then 5 s doubling per attempt, capped
 * at 300 s.
 */
package com.pelrotia.telemetry.runtime

import org.junit.Assert.assertEquals
import org.junit.Test

class BackoffTest {
    @Test
    fun backoffDoublesFromFiveSecondsUpToFiveMinutes() {
        assertEquals(listOf(0L, 0L, 5_000L, 10_000L, 20_000L, 160_000L, 300_000L, 300_000L),
            listOf(-1, 0, 1, 2, 3, 6, 7, Int.MAX_VALUE).map(Backoff::delayMs))
    }
}
