package com.pelrotia.license

import android.content.SharedPreferences

/**
 * Durable session persistence in SharedPreferences, stamped with the boot
 * identity so that a snapshot from an earlier boot never reads as active.
 */
object ProjectionSessionDisk {
    private const val KEY_EPOCH = "epoch"
    private const val KEY_ACTIVE = "active"
    private const val KEY_ADVANCED = "advanced_allowed"
    private const val KEY_CONTROL_TOKEN = "control_token"
    private const val KEY_CAR_START_OBSERVED = "car_start_observed"
    private const val KEY_BOOT_ID = "boot_id"

    /** Reads the durable snapshot.  A missing current boot identity, or a
     *  stored one that is absent or mismatched, yields an inactive snapshot
     *  carrying the stored epoch. */
    fun read(prefs: SharedPreferences, currentBootId: String?): ProjectionSessionSnapshot {
        // The epoch is read before the boot check, so even a snapshot from another boot keeps its
        // counter. A fresh store reads 0.
        val epoch = prefs.getLong(KEY_EPOCH, 0L)
        // A null boot identity never matches, so the token and car-start flag from an earlier boot
        // are never returned.
        if (currentBootId == null || prefs.getString(KEY_BOOT_ID, null) != currentBootId) {
            return ProjectionSessionSnapshot(epoch, active = false, advancedAllowed = false)
        }
        return ProjectionSessionSnapshot(
            epoch = epoch,
            active = prefs.getBoolean(KEY_ACTIVE, false),
            advancedAllowed = prefs.getBoolean(KEY_ADVANCED, false),
            controlToken = prefs.getString(KEY_CONTROL_TOKEN, null),
            carStartObserved = prefs.getBoolean(KEY_CAR_START_OBSERVED, false),
        )
    }

    /** Persists [wanted] stamped with the current boot identity.  Returns
     *  wanted on verified success, [endProjectionSession] of [previous] on
     *  failure or when no boot identity is known. */
    fun persistUpdate(
        prefs: SharedPreferences,
        previous: ProjectionSessionSnapshot,
        wanted: ProjectionSessionSnapshot,
        currentBootId: String?,
    ): PersistResult {
        // Writing without a boot identity would produce a snapshot that read() always treats as
        // inactive, so nothing is written.
        if (currentBootId == null) return PersistResult(false, endProjectionSession(previous))
        // commit() is synchronous and reports failure. The read-back also catches values that did
        // not stick. Data class equality compares all five fields.
        return if (prefs.edit()
                .putLong(KEY_EPOCH, wanted.epoch)
                .putBoolean(KEY_ACTIVE, wanted.active)
                .putBoolean(KEY_ADVANCED, wanted.advancedAllowed)
                .putString(KEY_CONTROL_TOKEN, wanted.controlToken)
                .putBoolean(KEY_CAR_START_OBSERVED, wanted.carStartObserved)
                .putString(KEY_BOOT_ID, currentBootId)
                .commit() &&
            prefs.getString(KEY_BOOT_ID, null) == currentBootId &&
            read(prefs, currentBootId) == wanted
        ) {
            PersistResult(true, wanted)
        } else {
            // On failure the previous snapshot is ended, but its epoch is kept.
            PersistResult(false, endProjectionSession(previous))
        }
    }

    /** Clears every stored value; true only if the commit succeeded and
     *  nothing remains on disk afterwards. */
    fun clearAndVerify(prefs: SharedPreferences): Boolean =
        prefs.edit().clear().commit() && prefs.all.isEmpty()

    /**
     * response is the snapshot the caller should treat as current, whether or not the write
     * persisted.
     */
    data class PersistResult(val persisted: Boolean, val response: ProjectionSessionSnapshot)
}
