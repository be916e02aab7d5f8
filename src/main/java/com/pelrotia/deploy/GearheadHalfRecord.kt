package com.pelrotia.deploy

/**
 * Evidence for one boot only. Whether it answered is derived, never stored.
 */
data class GearheadHalfRecord(
    val bootId: String,
    /** Latest observed Gearhead session start, in ms. */
    val sessionStartAtMs: Long? = null,
    /** Time of the call-out that answered the session on this boot. */
    val answerAtMs: Long? = null,
    /** The last [MAX_CALLS] accepted call-out (pid, time) pairs on this boot. */
    val calls: List<GearheadCall> = emptyList(),
)
