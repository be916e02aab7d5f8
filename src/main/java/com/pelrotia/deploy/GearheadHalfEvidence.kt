package com.pelrotia.deploy

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

object GearheadHalfEvidence {
    private const val PREFS_NAME = "km_gearhead_half"
    /**
     * Serializes the read-then-update steps within this process only.
     */
    private val lock = Any()

    private fun prefs(ctx: Context): SharedPreferences {
        // Device-protected storage stays readable before the first unlock, so records kept early
        // in a boot are not lost.
        val deviceProtected = ctx.createDeviceProtectedStorageContext()
        return deviceProtected.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun describe(ctx: Context, nowMs: Long = SystemClock.elapsedRealtime()): String {
        val record = synchronized(lock) { GearheadHalfStore.read(prefs(ctx)) }
        return describeGearheadHalf(record, currentBootId(), nowMs)
    }

    /** Tri-state verdict on the gearhead half for the current boot. */
    fun judge(ctx: Context, nowMs: Long = SystemClock.elapsedRealtime()): GearheadHalf {
        // Only the read holds the lock; the judging runs on a snapshot.
        val record = synchronized(lock) { GearheadHalfStore.read(prefs(ctx)) }
        return judgeGearheadHalf(record, currentBootId(), nowMs)
    }

    /** Records a call; returns false when the record for [bootId] already held [pid]. */
    fun recordCall(ctx: Context, bootId: String, pid: Int, atMs: Long): Boolean {
        // The read and the update share one critical section, so two calls for the same pid cannot
        // both report novel.
        val novel = synchronized(lock) {
            // Read before the write so the pid's prior presence can be checked.
            val previous = GearheadHalfStore.read(prefs(ctx))
                ?.takeIf { it.bootId == bootId }
            GearheadHalfStore.update(prefs(ctx)) {
                withCall(bootId, pid, atMs)
            }
            previous?.calls.orEmpty().none { it.pid == pid }
        }
        return novel
    }

    fun recordSessionStart(ctx: Context, bootId: String, atMs: Long) {
        synchronized(lock) {
            GearheadHalfStore.update(prefs(ctx)) {
                withSessionStart(bootId, atMs)
            }
        }
    }
}

/**
 * Timestamped evidence of whether the Gearhead half answered on the current boot.
 *
 * The store keeps the evidence (boot identity, the latest session-start time, the
 * answering call-out time and the kept call-outs), and every verdict re-judges it
 * against the current clock. No value is ever "the answer"; [judgeGearheadHalf] is
 * the answer, recomputed every time.
 *
 * Everything here is pure (clock and boot identity injected) so the whole matrix is
 * unit-provable.
 */

/**
 * Don't suspect a missing half for up to this long after the session began: a session
 * that started within the grace and has no answer yet reads UNKNOWN.
 */
const val GRACE_MS = 60_000L

/** Most call-outs kept per boot. */
const val MAX_CALLS = 16

/**
 * True once a call-out was recorded at or after the latest session start (or with no
 * session start recorded at all).
 */
private val GearheadHalfRecord.answered: Boolean
    get() {
        val s = this.sessionStartAtMs
        val call = this.answerAtMs
        // A call-out at exactly the session start counts as an answer.
        return call != null && (s == null || call >= s)
    }

/**
 * Human-readable judgment, starting with the [GearheadHalf] verdict so the two can't
 * drift.
 */
fun describeGearheadHalf(record: GearheadHalfRecord?, currentBootId: String?, nowMs: Long): String {
    // An unreadable boot id is checked here, not only in the judge, so the text can name that
    // reason.
    if (currentBootId.isNullOrEmpty()) return "${GearheadHalf.UNKNOWN} (boot id unreadable)"
    val verdict = judgeGearheadHalf(record, currentBootId, nowMs)
    // A record from another boot gets no detail, which matches the judge's UNKNOWN for it.
    return record?.takeIf { it.bootId == currentBootId }?.let { r ->
        val startAge = r.sessionStartAtMs?.let { "latest session start +${it / 1000}s" } ?: "no session start"
        val answerAge = r.answerAtMs?.let { "answer +${it / 1000}s" } ?: "no answer"
        val calls = if (r.calls.isEmpty()) "" else "; first calls by pid: ${r.calls.joinToString(" ", transform = { "${it.pid}@+${it.atMs / 1000}s" })}"
        val nowAge = nowMs / 1000
        "$verdict ($startAge; $answerAge$calls; now +${nowAge}s)"
    } ?: "$verdict (no record for this boot)"
}

/** Start a fresh record on the first write of a boot; same-boot records carry over. */
private fun GearheadHalfRecord?.forBoot(bootId: String): GearheadHalfRecord =
    if (this != null && bootId == this.bootId) this
    else GearheadHalfRecord(bootId = bootId)

/**
 * Judge the Gearhead half from the kept [record].
 *
 * For the current boot:
 *  - No session start recorded -> SEEN if any answer was recorded, else UNKNOWN.
 *  - A call-out at or after the session start -> SEEN.
 *  - No answer and the session started at least [graceMs] ago -> MISSING.
 *  - Otherwise UNKNOWN.
 *
 * An unreadable boot id or a record from another boot is UNKNOWN.
 */
fun judgeGearheadHalf(
    record: GearheadHalfRecord?,
    currentBootId: String?,
    nowMs: Long,
    graceMs: Long = GRACE_MS,
): GearheadHalf {
    if (currentBootId.isNullOrEmpty()) return GearheadHalf.UNKNOWN
    // A leftover record from an earlier boot can never give MISSING, only UNKNOWN.
    val r = if (record != null && record.bootId == currentBootId) record else return GearheadHalf.UNKNOWN
    val start = r.sessionStartAtMs ?: return if (r.answerAtMs != null) GearheadHalf.SEEN else GearheadHalf.UNKNOWN
    return when {
        r.answered -> GearheadHalf.SEEN
        // With start 1_000 and grace 60_000, now 60_999 is still UNKNOWN and now 61_000 is
        // MISSING. A clock behind the start gives a negative gap and stays UNKNOWN.
        nowMs - start < graceMs -> GearheadHalf.UNKNOWN
        else -> GearheadHalf.MISSING
    }
}

/**
 * Record a call-out by [pid]. A pid already in the kept set is not added again, and
 * once the session is answered the answer time stays at the answering call-out.
 * Returns null when nothing changes.
 */
fun GearheadHalfRecord?.withCall(
    bootId: String,
    pid: Int,
    atMs: Long,
): GearheadHalfRecord? {
    val r = forBoot(bootId)
    // A known pid adds no call entry. It still answers a session that a newer start left
    // unanswered.
    val known = r.calls.any { it.pid == pid }
    val callChanged = if (known) {
        if (r.answered) return null
        false
    } else true
    // A new pid after the answer is listed, but the answer time stays put.
    return r.copy(
        answerAtMs = if (r.answered) r.answerAtMs else atMs,
        calls = if (callChanged) (r.calls + GearheadCall(pid, atMs)).takeLast(MAX_CALLS) else r.calls,
    )
}

/**
 * Store only the newest session start on a boot. Returns null when [atMs] is not newer
 * than the kept start.
 */
fun GearheadHalfRecord?.withSessionStart(bootId: String, atMs: Long): GearheadHalfRecord? {
    val r = forBoot(bootId)
    // An older observation can never rewind the kept session start.
    if (r.sessionStartAtMs != null && r.sessionStartAtMs >= atMs) return null
    // A newer start keeps the old answer time. answered then re-checks it against this start.
    return r.copy(sessionStartAtMs = atMs)
}
