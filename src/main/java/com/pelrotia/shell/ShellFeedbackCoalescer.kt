/*
 * Shows feedback for a slot unless it repeats the last shown slot within windowMs of that showing.
 * A different slot always shows at once.
 */
package com.pelrotia.shell

/**
 * Keeps rapid controller input readable without suppressing a new effect. A
 * repeat is visible again only once its short window has closed.
 */
internal class ShellFeedbackCoalescer(
    private val windowMs: Long = 300L,
) {
    private var lastSlot: String? = null
    private var lastShownAtMs = Long.MIN_VALUE

    /** @param nowMs the same monotonic clock for every decision on this controller. */
    fun shouldShow(slot: String, nowMs: Long): Boolean = synchronized(this) {
        // With 300 ms: shown at 1000, suppressed at 1200, shown at 1300. A suppressed call never
        // moves the window.
        val suppressRepeat = lastSlot == slot &&
            lastShownAtMs != Long.MIN_VALUE &&
            nowMs >= lastShownAtMs &&
            nowMs - lastShownAtMs < windowMs
        if (suppressRepeat) return@synchronized false
        lastSlot = slot
        lastShownAtMs = nowMs
        true
    }
}
