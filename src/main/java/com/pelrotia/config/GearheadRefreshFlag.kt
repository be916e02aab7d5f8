package com.pelrotia.config

import android.content.Context

/**
 * Pending Gearhead refresh flag kept in the projection prefs.
 * Read or write failures report false.
 */
object GearheadRefreshFlag {
    fun isPending(context: Context): Boolean = runCatching {
        KmConfig.projectionPrefs(context).getBoolean("_gearhead_refresh_pending", false)
    }.getOrDefault(false)

    fun set(context: Context, pending: Boolean): Boolean = runCatching {
        val editor = KmConfig.projectionPrefs(context).edit()
        // Clearing the flag removes the key, so an absent key means not pending.
        if (pending) editor.putBoolean("_gearhead_refresh_pending", true)
        else editor.remove("_gearhead_refresh_pending")
        // commit writes synchronously, and its result is returned.
        editor.commit()
    }.getOrDefault(false)
}
