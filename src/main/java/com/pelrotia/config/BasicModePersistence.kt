package com.pelrotia.config

import android.content.Context
import android.content.SharedPreferences
import com.pelrotia.coreapi.KmLog
import com.pelrotia.license.ProductMode

/**
 * Projects [ProductMode] into the **on-disk projection prefs**. The pure rules
 * live in [reconcileProjectionDisk] and [stageProjectionEdits]; this object
 * commits their edits, reads them back and logs the findings.
 */
object BasicModePersistence {
    private const val TAG = "KM_BasicMode"

    /**
     * Reconciles [prefs] to [mode] under this object's lock, then runs
     * [rewriteBackupSnapshot] when the outcome asks for a backup rewrite.
     */
    internal fun applyToPrefs(
        prefs: SharedPreferences,
        mode: ProductMode,
        rewriteBackupSnapshot: () -> Unit = {},
    ): ReconcileOutcome {
        // The lock covers read, stage, commit and read-back, so concurrent reconciles cannot
        // interleave their edits. The backup callback runs after the lock is released.
        val outcome = synchronized(this) { applyToPrefsLocked(prefs, mode) }
        if (outcome.mayRewriteBackupSnapshot) rewriteBackupSnapshot()
        return outcome
    }

    // Stages the edits, commits them synchronously and reads the committed
    // values back to report any mismatch.
    private fun applyToPrefsLocked(prefs: SharedPreferences, mode: ProductMode): ReconcileOutcome {
        val current = prefs.all
        val proj = reconcileProjectionDisk(mode, current)
        if (proj.edits.isEmpty()) return ReconcileOutcome.NOTHING
        val editor = prefs.edit()
        val staged = stageProjectionEdits(editor, proj.edits)
        // Keys that could not be staged are dropped here. If none remain, nothing is committed and
        // the outcome reports committed=false.
        val committable = proj.edits.filterKeys { it !in staged }
        if (committable.isEmpty()) {
            return ReconcileOutcome(
                attempted = true,
                committed = false,
                mayRewriteBackupSnapshot = false,
                notes = proj.notes,
                mismatches = staged.map(BasicModePersistence::unsupportedNote),
            )
        }
        val committed = editor.commit()
        // After a failed commit the read-back is skipped, so only unsupported-key notes are
        // reported as mismatches.
        val disk = if (committed) prefs.all else emptyMap()
        // A backup rewrite is allowed only when the shadow is not armed after this commit. This
        // keeps the backup from capturing the product-written startup_package.
        val shadowJustCaptured = committed && !proj.startupIsProductWritten
        val mismatches = staged.map(BasicModePersistence::unsupportedNote) + if (!committed) {
            emptyList<String>()
        } else {
            committable.mapNotNull { (key, intended) ->
                val onDisk = disk[key]
                // A null lookup alone cannot tell an absent key from a present one, so containsKey
                // settles it.
                val present = onDisk != null || disk.containsKey(key)
                val ok = when (intended) {
                    // A null edit means removal, so it succeeded only if the key is now absent.
                    null -> !present
                    else -> present && onDisk == intended
                }
                if (ok) null
                else "reconcile read-back mismatch for $key: expected ${intended ?: "<absent>"}, on disk $onDisk"
            }
        }
        return ReconcileOutcome(
            attempted = true,
            committed = committed,
            mayRewriteBackupSnapshot = shadowJustCaptured,
            notes = proj.notes,
            mismatches = mismatches,
        )
    }

    private fun unsupportedNote(key: String): String =
        "reconcile skipped $key: unsupported value type (only Boolean/String/remove are persistable)"

    /** Reconciles the projection prefs to [mode] and writes the findings to logcat. */
    internal fun apply(context: Context, mode: ProductMode): ReconcileOutcome {
        val outcome = applyToPrefs(KmConfig.projectionPrefs(context), mode) {
            KmConfig.backupProjectionAsync(context)
        }
        if (!outcome.attempted) return outcome
        if (!outcome.committed) {
            KmLog.w(
                TAG,
                "projection disk reconcile commit FAILED -> nothing was written, will retry on the next entry point (" +
                    "reasons=${outcome.notes.joinToString("; ", transform = { it.text })})",
            )
            return outcome
        }
        for (n in outcome.notes) when (n.level) {
            NoteLevel.INFO -> KmLog.i(TAG, n.text)
            NoteLevel.WARN -> KmLog.w(TAG, n.text)
        }
        for (m in outcome.mismatches) KmLog.w(TAG, m)
        return outcome
    }
}
