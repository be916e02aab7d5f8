package com.pelrotia.telemetry.runtime

import java.util.concurrent.atomic.AtomicLong

/**
 * Bounded in-memory FIFO. By default at most 256 entries whose summed [PendingEvent.weightBytes]
 * stay within 512 KiB. On overflow it drops the OLDEST entries and counts them in [droppedCount].
 * Thread-safe.
 */
internal class BoundedQueue(
    private val maxEntries: Int = MAX_ENTRIES,
    private val maxWeightBytes: Long = MAX_WEIGHT_BYTES,
) {
    private val deque = ArrayDeque<PendingEvent>()
    private var weightBytes: Long = 0

    /** Count of events dropped on overflow or noted as dropped by the caller. */
    private val dropped = AtomicLong(0)

    @Synchronized
    fun offer(e: PendingEvent) {
        deque.addLast(e)
        weightBytes += e.weightBytes
        evictOverBudgetLocked()
    }

    /**
     * Takes the OLDEST events for one batch, up to [maxCount] events and [maxBytes] of summed
     * weight. The first event is always taken, even when it alone is heavier than [maxBytes].
     */
    @Synchronized
    fun drain(maxCount: Int, maxBytes: Int): List<PendingEvent> {
        val out = ArrayList<PendingEvent>(minOf(maxCount, deque.size))
        var bytes = 0
        while (out.size < maxCount && deque.isNotEmpty()) {
            val head = deque.first()
            // The head is always taken, so one oversized event cannot block draining forever.
            if (out.isNotEmpty() && bytes + head.weightBytes > maxBytes) break // won't fit
            deque.removeFirst()
            weightBytes -= head.weightBytes
            bytes += head.weightBytes
            out.add(head)
        }
        return out
    }

    @Synchronized
    fun size(): Int = deque.size

    fun droppedCount(): Long = dropped.get()

    /** Adds [n] to the dropped count. */
    fun noteDropped(n: Long) {
        dropped.addAndGet(n)
    }

    /** Subtracts an already reported amount from the dropped count. */
    fun onDroppedReported(reported: Long) {
        // Subtracting instead of resetting keeps drops counted after the report was built.
        dropped.addAndGet(-reported)
    }

    /** Re-add a failed batch at the head, preserving original order, then re-apply the cap. */
    @Synchronized
    fun prepend(items: List<PendingEvent>) {
        // Walking backwards with addFirst keeps the order. For [a,b], b goes in first and then a,
        // leaving a,b at the head.
        for (i in items.indices.reversed()) deque.addFirst(items[i])
        for (i in items) weightBytes += i.weightBytes
        // Eviction takes from the head, so a re-added batch is dropped first when over budget.
        evictOverBudgetLocked()
    }

    private fun evictOverBudgetLocked() {
        // An entry heavier than maxWeightBytes evicts everything, including itself, which leaves
        // the weight at zero.
        while (deque.size > maxEntries || weightBytes > maxWeightBytes) {
            val victim = deque.removeFirst()
            weightBytes -= victim.weightBytes
            dropped.incrementAndGet()
        }
    }

    companion object {
        const val MAX_ENTRIES = 256
        const val MAX_WEIGHT_BYTES = 512L * 1024
    }
}
