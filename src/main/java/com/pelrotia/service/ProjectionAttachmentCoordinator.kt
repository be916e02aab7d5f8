package com.pelrotia.service

import java.io.Closeable

/**
 * Counts projection attachments from the explicit and the legacy protocol:
 * - side effects and counted transitions happen under one lock
 * - once an explicit attach has been seen, legacy attaches are accepted but not counted until [clear]
 * - in-flight restart is represented by a closeable identity-checked reservation
 */
class ProjectionAttachmentCoordinator {
    /**
     * accepted = false means a pending restart reservation refused the attach. accepted = true
     * with counted = false means a legacy attach came after an explicit one.
     */
    data class AttachTransition(val accepted: Boolean, val counted: Boolean, val total: Int)
    data class DetachTransition(val remaining: Int, val becameDetached: Boolean, val counted: Boolean)

    private val lock = Any()
    private var explicitCount = 0
    private var legacyCount = 0
    private var explicitProtocolSeen = false
    /**
     * Holds the id of the current reservation. Ids only grow, so a handle that has been closed or
     * replaced can never clear a newer reservation.
     */
    private var restartReservation: Long? = null
    private var nextReservation = 0L

    private fun totalLocked(): Int =
        explicitCount + legacyCount

    private fun detachTransitionLocked(
        onLastDetached: () -> Unit,
    ): DetachTransition {
        val remaining = totalLocked()
        val becameDetached = remaining == 0
        // Runs under the lock, only on the transition to zero remaining attachments.
        if (becameDetached) onLastDetached()
        return DetachTransition(
            remaining = remaining,
            becameDetached = becameDetached,
            counted = true,
        )
    }

    fun attachExplicit(onAttached: () -> Unit = {}): AttachTransition = synchronized(lock) {
        if (restartReservation != null) {
            AttachTransition(accepted = false, counted = false, total = totalLocked())
        } else {
            // Checked before onAttached, so an overflow throws before any side effect runs.
            check(totalLocked() < Int.MAX_VALUE) { "projection attachment count overflow" }
            // If this throws, neither the count nor explicitProtocolSeen changes.
            onAttached()
            explicitProtocolSeen = true
            explicitCount++
            AttachTransition(accepted = true, counted = true, total = totalLocked())
        }
    }

    fun attachLegacy(onAttached: () -> Unit = {}): AttachTransition = synchronized(lock) {
        // Tested before the reservation, so a legacy attach after an explicit one is accepted even
        // during a restart.
        if (explicitProtocolSeen) {
            AttachTransition(accepted = true, counted = false, total = totalLocked())
        } else if (restartReservation != null) {
            AttachTransition(accepted = false, counted = false, total = totalLocked())
        } else {
            check(totalLocked() < Int.MAX_VALUE) { "projection attachment count overflow" }
            onAttached()
            legacyCount++
            AttachTransition(accepted = true, counted = true, total = totalLocked())
        }
    }

    fun clear(onLastDetached: () -> Unit = {}): Int = synchronized(lock) {
        val removed = totalLocked()
        explicitCount = 0
        legacyCount = 0
        explicitProtocolSeen = false
        // Leaves restartReservation untouched. An empty coordinator removes 0 and runs nothing.
        if (removed > 0) onLastDetached()
        removed
    }

    // A detach with no counted explicit owner changes nothing, runs no side effect and
    // reports counted = false.
    fun detachExplicit(onLastDetached: () -> Unit = {}): DetachTransition = synchronized(lock) {
        if (explicitCount == 0) {
            DetachTransition(remaining = totalLocked(), becameDetached = false, counted = false)
        } else {
            explicitCount--
            detachTransitionLocked(onLastDetached)
        }
    }

    // A detach with no counted legacy owner changes nothing, runs no side effect and
    // reports counted = false.
    fun detachLegacy(onLastDetached: () -> Unit = {}): DetachTransition = synchronized(lock) {
        if (legacyCount == 0) {
            DetachTransition(remaining = totalLocked(), becameDetached = false, counted = false)
        } else {
            legacyCount--
            detachTransitionLocked(onLastDetached)
        }
    }

    fun isAttached(): Boolean = synchronized(lock) { totalLocked() > 0 }

    // Reserves a restart only while nothing is attached and no reservation is pending.
    // Closing the returned handle releases the reservation if it is still the current one.
    fun reserveRestartIfDetached(): Closeable? = synchronized(lock) {
        if (totalLocked() != 0 || restartReservation != null) {
            null
        } else {
            nextReservation += 1L
            val id = nextReservation
            restartReservation = id
            Closeable {
                synchronized(lock) {
                    // Closing an old handle after a newer reservation leaves the newer one in
                    // place. Closing twice does nothing.
                    if (restartReservation == id) restartReservation = null
                }
            }
        }
    }
}
