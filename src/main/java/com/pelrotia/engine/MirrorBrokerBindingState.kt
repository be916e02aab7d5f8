/*
 * Tracks, under one lock, which client the mirror broker has served, which client was found
 * incompatible, and at most one active binding tagged with a rising generation. reserve makes a
 * binding only for a client that started strictly later than both known clients. Later calls name
 * that generation, so a call carrying an older one returns false or null and leaves a newer
 * binding alone. completeHandoff records the caller as served and hands back the active binding,
 * while markIncompatible swaps the served client for the bound one.
 */
package com.pelrotia.engine

internal class MirrorBrokerBindingState<C : Any> {
    /**
     * Guards every field below; each public method reads and writes them only inside
     * synchronized(lock).
     */
    private val lock = Any()

    private var servedClient: ClientIdentity? = null
    private var incompatibleClient: ClientIdentity? = null
    private var active: MirrorBrokerBinding<C>? = null
    /**
     * Starts at 1 and only grows, so each reserved binding gets a generation no earlier binding
     * had.
     */
    private var nextGeneration = 1L

    fun reserve(client: ClientIdentity, connection: C): MirrorBrokerBinding<C>? =
        synchronized(lock) {
            // Refuses while a binding is active, and refuses a client equal to a known one.
            // Example: served client started at 100; a different client started at 100 gets null,
            // one started at 101 gets a binding.
            if (active != null ||
                !client.canAdvanceKnownClient(servedClient) ||
                !client.canAdvanceKnownClient(incompatibleClient)
            ) {
                return null
            }
            MirrorBrokerBinding(
                generation = nextGeneration++,
                client = client,
                connection = connection,
            ).also { active = it }
        }

    fun markPublished(generation: Long): Boolean =
        synchronized(lock) {
            // A stale generation, or no active binding, leaves the state untouched and returns
            // false.
            val binding = active?.takeIf { it.generation == generation } ?: return false
            active = binding.copy(publicationReady = true)
            true
        }

    /**
     * Records [caller] as served unless it would replace a known client that
     * started at the same time or later; an active binding is handed back for release.
     */
    fun completeHandoff(caller: ClientIdentity): MirrorBrokerHandoff<C> =
        synchronized(lock) {
            val completed = active
            if (completed == null) {
                // Example: served client started at 200; another caller started at 150 is
                // REJECTED, one started at 250 is ACCEPTED.
                if (caller.wouldRegressKnownClient(servedClient) ||
                    caller.wouldRegressKnownClient(incompatibleClient)
                ) {
                    MirrorBrokerHandoff(MirrorBrokerHandoffOutcome.REJECTED)
                } else if (caller == servedClient) {
                    MirrorBrokerHandoff(MirrorBrokerHandoffOutcome.ALREADY_SERVED)
                } else {
                    servedClient = caller
                    incompatibleClient = null
                    MirrorBrokerHandoff(MirrorBrokerHandoffOutcome.ACCEPTED)
                }
            } else if (caller.wouldRegressKnownClient(completed.client) ||
                caller.wouldRegressKnownClient(servedClient) ||
                caller.wouldRegressKnownClient(incompatibleClient)
            ) {
                // The bound client is checked too, so an older caller cannot take over a binding
                // made for a newer client.
                MirrorBrokerHandoff(MirrorBrokerHandoffOutcome.REJECTED)
            } else {
                servedClient = caller
                incompatibleClient = null
                // The binding leaves the state here and goes back in the result for the caller to
                // release.
                active = null
                MirrorBrokerHandoff(MirrorBrokerHandoffOutcome.ACCEPTED, completed)
            }
        }

    fun release(expectedGeneration: Long): MirrorBrokerBinding<C>? =
        synchronized(lock) {
            val current = active?.takeIf { it.generation == expectedGeneration } ?: return null
            active = null
            current
        }

    fun isActive(generation: Long): Boolean =
        synchronized(lock) { active?.generation == generation }

    fun isHandoffTimedOut(generation: Long): Boolean =
        synchronized(lock) { active?.generation == generation }

    fun markIncompatible(generation: Long): MirrorBrokerBinding<C>? =
        synchronized(lock) {
            val current = active?.takeIf { it.generation == generation } ?: return null
            servedClient = null
            // The bound client becomes the incompatible one; reserve refuses it until a client
            // that started later appears.
            incompatibleClient = current.client
            active = null
            current
        }

    fun clearIncompatible(expected: ClientIdentity): Boolean =
        synchronized(lock) {
            // Compare-and-clear: an outdated identity cannot erase a newer record.
            if (incompatibleClient != expected) return false
            incompatibleClient = null
            true
        }

    fun clearServed(expected: ClientIdentity): Boolean =
        synchronized(lock) {
            if (servedClient != expected) return false
            servedClient = null
            true
        }

    fun snapshot(): MirrorBrokerBindingSnapshot<C> =
        synchronized(lock) {
            MirrorBrokerBindingSnapshot(
                servedClient = servedClient,
                incompatibleClient = incompatibleClient,
                active = active,
            )
        }

    /** True when there is no known client or this one is different and started later. */
    private fun ClientIdentity.canAdvanceKnownClient(known: ClientIdentity?): Boolean =
        known == null || (this != known && startTime > known.startTime)

    /** True when this is a different client that started no later than the known one. */
    private fun ClientIdentity.wouldRegressKnownClient(known: ClientIdentity?): Boolean =
        known != null && this != known && startTime <= known.startTime
}
