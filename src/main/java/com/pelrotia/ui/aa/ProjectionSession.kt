/*
 * Gives each projection session an id from a counter shared across the process, plus three gates.
 * Each gate returns true only for its first caller, even across threads.
 */
package com.pelrotia.ui.aa

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Per-projection-session identity with one-shot notification gates.
 */
internal class ProjectionSession(seed: String) {
    /**
     * For example, seed aa gives aa-1 for the first session created in the process.
     */
    val id: String = "$seed-${COUNTER.incrementAndGet()}"

    // One-shot per projection session.
    private val firstFrameSent = AtomicBoolean(false)
    private val bridgeSent = AtomicBoolean(false)
    private val endedSent = AtomicBoolean(false)

    fun markFirstFrameOnce(): Boolean = firstFrameSent.compareAndSet(false, true)
    fun markBridgeOnce(): Boolean = bridgeSent.compareAndSet(false, true)
    fun markEndedOnce(): Boolean = endedSent.compareAndSet(false, true)

    private companion object {
        val COUNTER = AtomicLong(0)
    }
}
