package com.pelrotia.telemetry.runtime

/** Parsed ACK: the sent event ids sorted into four buckets. */
internal sealed class Ack {
    /**
     * Built only when the four buckets are disjoint and together equal the sent ids.
     */
    class Ok(
        val accepted: Set<String>,
        val duplicate: Set<String>,
        val retry: Set<String>,
        val rejected: Set<String>,
    ) : Ack()

    /** ACK that could not be read or did not match the sent ids; the whole batch is untrusted. */
    object Malformed : Ack()
}
