package com.pelrotia.config

import android.content.Context

/**
 * Pending Gearhead refresh flag kept in the projection prefs.
 * Read or write failures report false.
 */
object GearheadRefreshFlag {
    fun isPending(context: Context): Boolean = runCatching {
        KmConfig.projectionPrefs(context).getBoolean(KEY_GEARHEAD_REFRESH_PENDING, false)
    }.getOrDefault(false)

    fun set(context: Context, pending: Boolean): Boolean = runCatching {
        val editor = KmConfig.projectionPrefs(context).edit()
        // Clearing the flag removes the key, so an absent key means not pending.
        if (pending) editor.putBoolean(KEY_GEARHEAD_REFRESH_PENDING, true)
        else editor.remove(KEY_GEARHEAD_REFRESH_PENDING)
        // commit writes synchronously, and its result is returned.
        editor.commit()
    }.getOrDefault(false)
}
