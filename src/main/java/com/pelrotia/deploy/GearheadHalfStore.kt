/*
 * Stores a GearheadHalfRecord in SharedPreferences as flat keys, with calls joined as
 * comma-separated pid@time pairs. update reads the record and applies the caller's change. Unless
 * the change returns null, it clears the whole preferences file before writing the result back.
 */
package com.pelrotia.deploy

import android.content.SharedPreferences

object GearheadHalfStore {

    private const val KEY_BOOT_ID = "boot_id"
    private const val KEY_CALLS = "calls"
    private const val KEY_SESSION_START_AT = "session_start_at_ms"
    private const val KEY_ANSWER_AT = "answer_at_ms"

    private fun readLong(preferences: SharedPreferences, key: String): Long? {
        // Checking contains makes an absent key read as null instead of 0.
        return if (preferences.contains(key)) preferences.getLong(key, 0L) else null
    }

    fun read(prefs: SharedPreferences): GearheadHalfRecord? {
        // A missing or empty boot id means there is no record at all.
        val bootId = prefs.getString(KEY_BOOT_ID, null)?.takeIf { it.isNotEmpty() } ?: return null
        val calls = ((prefs.getString(KEY_CALLS, null) ?: "")).split(',').mapNotNull { pair ->
            val parts = pair.split('@')
            // Malformed entries are dropped, including the single empty entry that an empty string
            // splits into; "12@500,x" yields one call.
            if (parts.size != 2) {
                null
            } else {
                val pid = parts[0].toIntOrNull()
                val atMs = parts[1].toLongOrNull()
                                if (pid == null || atMs == null) {
                                    null
                                } else {
                                    GearheadCall(pid = pid, atMs = atMs)
                                }
            }
        }
        return GearheadHalfRecord(
            bootId = bootId,
            sessionStartAtMs = readLong(prefs, KEY_SESSION_START_AT),
            answerAtMs = readLong(prefs, KEY_ANSWER_AT),
            calls = calls,
        )
    }

    fun update(
        prefs: SharedPreferences,
        change: GearheadHalfRecord?.() -> GearheadHalfRecord?,
    ): GearheadHalfRecord? {
        // A null from change leaves storage untouched.
        val updated = read(prefs).change() ?: return null
        val editor = prefs.edit().clear()
            .putString(KEY_BOOT_ID, updated.bootId)
            .putString(KEY_CALLS, updated.calls.joinToString(",", transform = { "${it.pid}@${it.atMs}" }))
        // Null times stay unwritten, so read returns null for them.
        updated.sessionStartAtMs?.let { editor.putLong(KEY_SESSION_START_AT, it) }
        updated.answerAtMs?.let { editor.putLong(KEY_ANSWER_AT, it) }
        editor.apply()
        return updated
    }
}
