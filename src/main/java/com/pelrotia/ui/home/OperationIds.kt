package com.pelrotia.ui.home

import java.util.concurrent.atomic.AtomicLong

/**
 * Generates operation identifiers from the process start timestamp and a monotonic sequence.
 */
internal class OperationIds(private val startedAtMs: Long) {
    private val seq = AtomicLong(0)

    /**
     * With startedAtMs 1000, calls return "1000-1", "1000-2"; the atomic increment keeps
     * concurrent calls distinct.
     */
    fun next(): String = "$startedAtMs-${seq.incrementAndGet()}"
}
