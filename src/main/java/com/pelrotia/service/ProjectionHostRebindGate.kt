package com.pelrotia.service

import java.util.concurrent.atomic.AtomicBoolean

/** Grants at most one authorized request per instance. */
class ProjectionHostRebindGate {
    private val accepted = AtomicBoolean(false)

    /**
     * Only the first caller ever gets true, even under concurrent calls.
     */
    fun consumeAuthorizedRequest(): Boolean = accepted.compareAndSet(false, true)
}
