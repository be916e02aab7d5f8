package com.pelrotia.config

import android.content.SharedPreferences
import com.pelrotia.coreapi.config.MirrorEnabled
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.license.ProductMode

/** Set once a Basic downgrade has snapshotted the user's `startup_package`. */
internal const val KEY_SHADOW_STARTUP_ARMED = "_basic_shadow_startup_armed"

/**
 * The user's own `startup_package`, written at the instant of downgrade so
 * reactivation can put it back.
 */
internal const val KEY_SHADOW_STARTUP = "_basic_shadow_startup"

internal const val KEY_GEARHEAD_REFRESH_PENDING = "_gearhead_refresh_pending"

/** Internal keys written by the Basic projection itself. */
internal val BASIC_INTERNAL_KEYS =
    listOf(KEY_SHADOW_STARTUP_ARMED, KEY_SHADOW_STARTUP, KEY_GEARHEAD_REFRESH_PENDING)

/**
 * Pure disk reconciliation for the Basic projection. Given the CURRENT prefs
 * and the derived [ProductMode], returns the edits that make the disk match
 * the mode. A no-op pass returns empty edits, so the caller can skip the write.
 */
internal fun reconcileProjectionDisk(
    mode: ProductMode,
    current: Map<String, *>,
): ProjectionReconcile {
    val edits = mutableMapOf<String, Any?>()
    val notes = mutableListOf<ReconcileNote>()
    val onDiskStartup = current[StartupApp.key] as? String
    // Only a stored Boolean true counts as armed. A missing value, or one of another type, reads
    // as not armed.
    val shadowArmed = current[KEY_SHADOW_STARTUP_ARMED] as? Boolean == true

    when (mode) {
        is ProductMode.Basic -> {
            // Drop a product-written mirror_enabled=false when no user press
            // ever recorded a mirror_switch_revision.
            if (current[MirrorEnabled.key] == false &&
                (current["mirror_switch_revision"] as? Long ?: 0L) <= 0L
            ) {
                edits[MirrorEnabled.key] = null
                notes += ReconcileNote(
                    NoteLevel.INFO,
                    "Basic cleanup: dropping the product-written mirror_enabled=false " +
                        "left by 1.3.0-1.3.3 (no user press was ever recorded on this device, " +
                        "and keeping it skipped the whole keep-alive grace period on every " +
                        "disconnect)",
                )
            }
            // Hold startup_package at the launcher.
            if (onDiskStartup != "com.pelrotia.launcher") {
                // Once armed, later Basic passes skip the snapshot, so the saved user value is
                // never overwritten. If the user picks another app while in Basic, it is forced
                // back to the launcher without a new snapshot.
                if (!shadowArmed) {
                    // One downgrade, one snapshot.
                    edits[KEY_SHADOW_STARTUP_ARMED] = true
                    // A null onDiskStartup becomes a null edit that removes the shadow key.
                    // Reactivation then reads it back as never set.
                    edits[KEY_SHADOW_STARTUP] = onDiskStartup
                    notes += ReconcileNote(
                        NoteLevel.INFO,
                        "Basic downgrade: remembering the pre-downgrade startup_package " +
                            "(${onDiskStartup ?: "<never set>"}) so reactivation can put it back",
                    )
                }
                edits[StartupApp.key] = "com.pelrotia.launcher"
                notes += ReconcileNote(
                    NoteLevel.INFO,
                    "Basic downgrade: startup_package -> com.pelrotia.launcher",
                )
                notes += ReconcileNote(
                    NoteLevel.INFO,
                    "root config snapshot left untouched while the Basic downgrade is armed: " +
                        "the on-disk startup_package is the product's value, the user's own " +
                        "one lives in the shadow key",
                )
            }
        }

        is ProductMode.Full -> {
            // Reactivation: restore the snapshotted startup_package unless the
            // user picked another app meanwhile, then retire the shadow.
            if (shadowArmed) {
                when {
                    // A missing value or the launcher counts as still downgraded and falls through
                    // to the restore.
                    onDiskStartup != null && onDiskStartup != "com.pelrotia.launcher" ->
                        // The user chose another app after downgrading: keep it.
                        notes += ReconcileNote(
                            NoteLevel.WARN,
                            "startup_package restore skipped: on-disk value $onDiskStartup is " +
                                "not the downgraded one -> keeping the user's choice; shadow cleared",
                        )
                    else ->
                        // A null shadow means the value was never set; the
                        // null edit removes the key.
                        run {
                            val restored = current[KEY_SHADOW_STARTUP] as? String
                            edits[StartupApp.key] = restored
                            notes += ReconcileNote(
                                NoteLevel.INFO,
                                "reactivated: startup_package restored to " +
                                    "${restored ?: "<never set>"}",
                            )
                        }
                }
                // Both branches retire the shadow, so a snapshot is used at most once per
                // downgrade.
                edits[KEY_SHADOW_STARTUP_ARMED] = null
                edits[KEY_SHADOW_STARTUP] = null
            }
        }
    }

    // Whether the shadow is armed once this transaction's edits land.
    val startupProductWritten =
        if (edits.containsKey(KEY_SHADOW_STARTUP_ARMED)) edits[KEY_SHADOW_STARTUP_ARMED] == true
        else shadowArmed
    return ProjectionReconcile(edits, notes, startupProductWritten)
}

/**
 * Stages [edits] on [editor]: null removes the key, Boolean and String values
 * are put. Returns the keys whose values could not be staged.
 */
internal fun stageProjectionEdits(
    editor: SharedPreferences.Editor,
    edits: Map<String, Any?>,
): List<String> {
    val unsupported = mutableListOf<String>()
    for ((key, value) in edits) {
        // Other types such as Int, Long, Float or sets are not coerced. They are returned as
        // unsupported and left out of the commit.
        val skipped = when (value) {
            null -> {
                editor.remove(key)
                null
            }
            is Boolean -> {
                editor.putBoolean(key, value)
                null
            }
            is String -> {
                editor.putString(key, value)
                null
            }
            else -> key
        }
        if (skipped != null) unsupported += skipped
    }
    return unsupported
}
