package com.pelrotia.engine.hook

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether this process currently holds a granted car projection request.
 * One atomic flag, so a racing grant or release is reported as a change only once.
 */
class CarProjectionHold {
    private val held = AtomicBoolean(false)

    /** Marks the hold as taken; true only if it was not held before. */
    fun onGranted(): Boolean = held.compareAndSet(false, true)

    /** Clears the hold; true if it was held. Clearing it lets the next request begin a new session. */
    fun onReleased(): Boolean = held.getAndSet(false)
}
