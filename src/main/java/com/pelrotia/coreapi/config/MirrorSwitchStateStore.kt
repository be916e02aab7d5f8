/*
 * Reads and writes the mirror switch with a revision counter, writing both in one edit and bumping
 * the revision only on a change.
 */
package com.pelrotia.coreapi.config

import android.content.SharedPreferences
import androidx.core.content.edit

/** Shared reader/writer for the DE master-switch row. */
object MirrorSwitchStateStore {
    const val REVISION_KEY = "mirror_switch_revision"

    @Synchronized
    fun read(prefs: SharedPreferences?): MirrorSwitchState = MirrorSwitchState(
        enabled = MirrorEnabled.get(prefs),
        revision = prefs?.getLong(REVISION_KEY, 0L) ?: 0L,
    )

    /**
     * Synchronized so concurrent callers cannot both bump from one revision.
     */
    @Synchronized
    fun update(prefs: SharedPreferences, enabled: Boolean): MirrorSwitchState {
        val current = read(prefs)
        if (current.enabled == enabled) return current
        // At Long.MAX_VALUE the revision wraps to 1, skipping the 0 that read returns for a
        // missing row.
        val next = MirrorSwitchState(
            enabled = enabled,
            revision = if (current.revision == Long.MAX_VALUE) 1L else current.revision + 1L,
        )
        prefs.edit {
            MirrorEnabled.put(this, next.enabled)
            putLong(REVISION_KEY, next.revision)
        }
        return next
    }
}
