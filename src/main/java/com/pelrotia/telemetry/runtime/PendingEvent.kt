package com.pelrotia.telemetry.runtime

import com.pelrotia.telemetry.contract.ProductEvent

/** A queued event with its sequence number, record-time clocks and weight. */
internal class PendingEvent(
    val event: ProductEvent,
    /** Sequence number assigned at enqueue. */
    val clientSeq: Long,
    /** Wall-clock time at record time. */
    val occurredAt: Long,
    /** Monotonic time at record time. */
    val elapsedRealtimeMs: Long,
    /** summed for the batch byte budget. */
    val weightBytes: Int,
) {
    /** Event id; null until assigned. */
    @Volatile
    var eventId: String? = null
}
