package com.pelrotia.coreapi.config

import android.content.SharedPreferences

/**
 * Single declaration handle for one persisted setting.
 *
 * [key]       — SharedPreferences row key
 * [default]   — fallback when row absent or parse fails
 * [file]      — SharedPreferences file name (e.g. "km_display")
 * [store]     — DE (device-encrypted storage) vs CE (credential-encrypted storage)
 * [backup]    — whether the row is included in backups
 */
sealed class Cfg<T>(
    val key: String,
    val default: T,
    val file: String,
    val store: Store,
    val backup: Boolean,
) {
    /** Read from SharedPreferences row; null → default. */
    abstract fun get(p: SharedPreferences?): T
    /** Write into an in-flight Editor; caller is responsible for commit/apply. */
    abstract fun put(e: SharedPreferences.Editor, v: T)
    /** Canonical String form for backup serialisation (Bool → "true"/"false"). */
    abstract fun rawString(p: SharedPreferences): String
    /** Inverse of [rawString]: parse a backup string and write into the Editor. */
    abstract fun restore(e: SharedPreferences.Editor, s: String)

    /** Snapshot for backup; null iff row absent. */
    fun backupValue(p: SharedPreferences?): String? =
        if (p != null && p.contains(key)) rawString(p) else null
}
