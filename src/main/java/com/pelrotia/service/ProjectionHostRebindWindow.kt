/*
 * Holds a rebind deadline in one AtomicLong that arm sets to nowMs plus the window and disarm
 * resets to a sentinel; callers supply the clock.
 */
package com.pelrotia.service

import java.util.concurrent.atomic.AtomicLong

class ProjectionHostRebindWindow(
    private val windowMs: Long = DEFAULT_WINDOW_MS,
) {
    companion object {
        const val DEFAULT_WINDOW_MS = 8_000L
        private const val NOT_ARMED = Long.MIN_VALUE
    }

    private val deadlineMs = AtomicLong(NOT_ARMED)

    fun arm(nowMs: Long) {
        deadlineMs.set(nowMs + windowMs)
    }

    fun disarm() {
        deadlineMs.set(NOT_ARMED)
    }

    fun isInFlight(nowMs: Long): Boolean =
        deadlineMs.get() > nowMs

    fun expiredWithoutAttachment(nowMs: Long): Boolean {
        val deadline = deadlineMs.get()
        // Stays true after expiry until disarm, unlike isInFlight.
        return deadline != NOT_ARMED && nowMs >= deadline
    }

    fun remainingMs(nowMs: Long): Long {
        val deadline = deadlineMs.get()
        // Armed at 1000 with 8000 ms, asking at 5000 gives 4000.
        return if (deadline == NOT_ARMED) 0L else (deadline - nowMs).coerceAtLeast(0L)
    }
}
