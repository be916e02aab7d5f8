package com.pelrotia.telemetry.runtime

import com.pelrotia.telemetry.contract.EventRecorder
import com.pelrotia.telemetry.contract.FlushableRecorder
import com.pelrotia.telemetry.contract.ProductEvent

import java.util.concurrent.atomic.AtomicLong

/**
 * [EventRecorder] backed by the runtime's bounded queue. Events without a weight are counted as
 * dropped; otherwise a [PendingEvent] is queued with a sequence number and record-time clocks,
 * and [onEnqueued] is called.
 */
internal class RuntimeRecorder(
    private val queue: BoundedQueue,
    private val clocks: Clocks,
    private val onEnqueued: () -> Unit,
    private val onFlushNow: () -> Unit = {},
) : EventRecorder, FlushableRecorder {
    // Starts at 0, so the first event gets clientSeq 1.
    private val seq = AtomicLong(0)

    override fun tryRecord(event: ProductEvent) {
        val weight = EventGate.weightOf(event)
        if (weight == null) {
            queue.noteDropped(1)
            return
        }
        // The sequence is taken before offer, so concurrent callers may queue events out of
        // clientSeq order.
        queue.offer(
            PendingEvent(
                event = event,
                clientSeq = seq.incrementAndGet(),
                occurredAt = clocks.wallMs(),
                elapsedRealtimeMs = clocks.elapsedMs(),
                weightBytes = weight,
            ),
        )
        // Runs even when offer evicted this very event.
        onEnqueued()
    }

    /** [FlushableRecorder]: requests an immediate flush. */
    override fun tryFlushNow() = onFlushNow()
}
