package com.pelrotia.ui.aa

/**
 * Lifecycle token for an in-flight Home handoff. Each handoff gets a new generation; only the
 * request that still owns the state can complete or cancel it, so an older request cannot tear
 * down a newer one.
 */
internal class HomeHandoffState {
    class Request internal constructor(
        internal val generation: Long,
        /** Whether completing this handoff should request initial focus. */
        internal val requestInitialFocus: Boolean,
    )

    /**
     * Only ever increases, so 0 is never issued to a request.
     */
    private var generation: Long = 0
    private var active: Request? = null

    /**
     * Starting a new handoff replaces the active one; the older request can then neither complete
     * nor cancel.
     */
    @Synchronized
    fun begin(requestInitialFocus: Boolean): Request =
        Request(++generation, requestInitialFocus).also { active = it }

    @Synchronized
    fun cancel(request: Request) {
        // Cancelling with a stale request is a no-op.
        if (active?.generation == request.generation) active = null
    }

    /**
     * Complete only if this exact handoff still owns the state. Returns the request's
     * initial-focus flag, or false when the request no longer owns the state.
     */
    fun complete(request: Request): Boolean {
        synchronized(this) {
            if (active?.generation != request.generation) return false
            active = null
            return request.requestInitialFocus
        }
    }

    /** Fast decision primitive for transaction interception. */
    @Synchronized fun ownsTaskMove(): Boolean = active != null

    /** Input retires the current handoff generation. */
    @Synchronized
    fun supersedeForInput() {
        // Retires the current request without issuing a new one, so complete returns false for it.
        generation += 1
        active = null
    }
}
