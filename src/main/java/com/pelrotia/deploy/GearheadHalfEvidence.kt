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
                it.withCall(bootId, pid, atMs)
            }
            previous?.calls.orEmpty().none { it.pid == pid }
        }
        return novel
    }

    fun recordSessionStart(ctx: Context, bootId: String, atMs: Long) {
        synchronized(lock) {
            GearheadHalfStore.update(prefs(ctx)) {
                it.withSessionStart(bootId, atMs)
            }
        }
    }
}
