package com.pelrotia.ui.aa

/**
 * Tracks service binding attempts as a single resettable transaction.
 *
 * A request creates a new generation. Callback, watchdog, and initialization work may
 * continue only if its generation is still current; advancing the generation atomically
 * invalidates every earlier request.
 */
class ProjectionBindingState {
    enum class Phase { CLOSED, WAITING_BIND, INITIALIZING, READY }

    data class Ticket(val generation: Long)

    private var generation: Long = 0
    private var phase: Phase = Phase.CLOSED

    @Synchronized
    fun beginBinding(): Ticket {
        generation += 1
        phase = Phase.WAITING_BIND
        return Ticket(generation)
    }

    /**
     * Returns null once closed, so a later disconnect cannot reopen binding after close; otherwise
     * it starts a new generation.
     */
    fun awaitAutomaticReconnect(): Ticket? = synchronized(this) {
        if (phase == Phase.CLOSED) {
            return@synchronized null
        }
        generation += 1
        phase = Phase.WAITING_BIND
        Ticket(generation)
    }

    @Synchronized
    fun isStillWaiting(ticket: Ticket): Boolean =
        generation == ticket.generation && phase == Phase.WAITING_BIND

    /**
     * Only a pending bind may start initializing. The returned generation is what markReady and
     * failInitialization expect.
     */
    fun onConnected(): Long? = synchronized(this) {
        if (phase != Phase.WAITING_BIND) {
            return@synchronized null
        }
        phase = Phase.INITIALIZING
        generation
    }

    @Synchronized
    fun isInitializing(candidate: Long): Boolean =
        generation == candidate && phase == Phase.INITIALIZING

    fun markReady(candidate: Long): Boolean = synchronized(this) {
        if (!isInitializing(candidate)) {
            return@synchronized false
        }
        phase = Phase.READY
        true
    }

    fun failInitialization(candidate: Long): Boolean = synchronized(this) {
        if (!isInitializing(candidate)) {
            return@synchronized false
        }
        // Bumping the generation also rejects any watchdog ticket still held for this attempt.
        generation += 1
        phase = Phase.CLOSED
        true
    }

    fun expireWatchdog(ticket: Ticket): Boolean = synchronized(this) {
        if (generation != ticket.generation || phase != Phase.WAITING_BIND) {
            return@synchronized false
        }
        generation += 1
        phase = Phase.CLOSED
        true
    }

    /** Returns whether this call reported an active projection session as closed. */
    @Synchronized
    fun close(): Boolean {
        // The generation always advances, even when already closed, so every outstanding ticket or
        // candidate is rejected.
        val wasActive = phase != Phase.CLOSED
        generation += 1
        phase = Phase.CLOSED
        return wasActive
    }
}
