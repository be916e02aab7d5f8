package com.pelrotia.telemetry.runtime

import com.pelrotia.telemetry.contract.ProductEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class BoundedQueueTest {
    private fun ev(seq: Long, weight: Int = 10) = PendingEvent(ProductEvent.AppSessionStarted, seq, 0, 0, weight)
    private fun List<PendingEvent>.seqs() = map { it.clientSeq }

    @Test
    fun drainsOldestFirstWithinCountAndBytes() {
        val q = BoundedQueue()
        (1L..5L).forEach { q.offer(ev(it, weight = 40)) }
        assertEquals(listOf(1L, 2L), q.drain(maxCount = 2, maxBytes = 1_000).seqs())
        assertEquals(listOf(3L, 4L), q.drain(maxCount = 10, maxBytes = 99).seqs())
        // The head is taken even when it alone exceeds the byte budget.
        assertEquals(listOf(5L), q.drain(maxCount = 10, maxBytes = 1).seqs())
        assertEquals(emptyList<Long>(), q.drain(10, 1_000).seqs())
    }

    @Test
    fun overflowDropsTheOldestAndCountsThem() {
        val q = BoundedQueue(maxEntries = 3, maxWeightBytes = 100)
        (1L..4L).forEach { q.offer(ev(it)) }
        assertEquals(1L, q.droppedCount())
        q.offer(ev(5, weight = 75)) // 30 + 75 > 100: drops 2
        assertEquals(2L, q.droppedCount())
        assertEquals(listOf(3L, 4L, 5L), q.drain(10, 1_000).seqs())
        // An entry heavier than the whole budget evicts itself too.
        q.offer(ev(6, weight = 101))
        assertEquals(0, q.size())
        assertEquals(3L, q.droppedCount())
        // A report subtracts only what it reported, keeping drops counted since.
        q.noteDropped(2)
        q.onDroppedReported(3)
        assertEquals(2L, q.droppedCount())
    }

    @Test
    fun prependRestoresAFailedBatchAheadOfNewerEventsAndReappliesTheCap() {
        val q = BoundedQueue(maxEntries = 4, maxWeightBytes = 1_000)
        (1L..3L).forEach { q.offer(ev(it)) }
        val batch = q.drain(2, 1_000)
        q.offer(ev(4)); q.offer(ev(5))
        q.prepend(batch)
        // Five entries over a cap of four: the re-added head (1) goes first.
        assertEquals(1L, q.droppedCount())
        assertEquals(listOf(2L, 3L, 4L, 5L), q.drain(10, 1_000).seqs())
    }
}
