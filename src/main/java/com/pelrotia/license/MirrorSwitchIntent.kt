package com.pelrotia.license

/**
 * Decides whether one Mirror session may stay alive across a plan-status
 * switch instead of being re-forked.
 */
object MirrorSwitchIntent {
    /**
     * Keep-alive iff no deliberate re-fork is armed AND the session's frozen
     * revision still equals the live one.
     */
    fun canKeepAliveFrozenSession(
        deliberateReforkArmed: Boolean,
        frozenRevision: Long,
        liveRevision: Long,
    ): Boolean = !deliberateReforkArmed && frozenRevision == liveRevision
}
