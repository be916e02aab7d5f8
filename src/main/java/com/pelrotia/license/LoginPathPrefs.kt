package com.pelrotia.license

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.pelrotia.coreapi.KmLog

/**
 * Login path markers: the preferred login path, and a count of credential
 * manager interactive timeouts. After [BROKEN_THRESHOLD] timeouts credential
 * manager counts as broken until a success clears the counter.
 */
object LoginPathPrefs {
    private const val PREFS = "km_login_path"
    private const val K_PREFERRED = "preferred_path"
    private const val K_TIMEOUTS = "credman_timeouts"
    /** Timeouts after which credential manager counts as broken; a success resets it. */
    private const val BROKEN_THRESHOLD = 2

    /**
     * Device-protected storage is readable before the first unlock; each call opens the prefs
     * again.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stored preferred path; CredMan when unset or unreadable. */
    fun preferred(ctx: Context): LoginPath {
        return runCatching {
            // This return leaves preferred() directly; an unknown stored name makes valueOf throw,
            // which also yields CredMan.
            val name = prefs(ctx).getString(K_PREFERRED, null) ?: return LoginPath.CredMan
            LoginPath.valueOf(name)
        }.getOrDefault(LoginPath.CredMan)
    }

    fun setPreferred(ctx: Context, value: LoginPath) {
        // Unchanged value: no write and no log.
        if (preferred(ctx) == value) return
        prefs(ctx).edit { putString(K_PREFERRED, value.name) }
        KmLog.i("KM_License", "login path marker -> $value")
    }

    /**
     * The comparison is >=, so counts above the threshold stay broken until cleared.
     */
    fun credManBroken(ctx: Context): Boolean =
        prefs(ctx).getInt(K_TIMEOUTS, 0) >= BROKEN_THRESHOLD

    fun recordCredManTimeout(ctx: Context) {
        // The count keeps rising past the threshold; the log reports every timeout.
        val n = prefs(ctx).getInt(K_TIMEOUTS, 0) + 1
        prefs(ctx).edit { putInt(K_TIMEOUTS, n) }
        KmLog.i("KM_License", "credential manager interactive timeout #$n (marker sticks at $BROKEN_THRESHOLD)")
    }

    fun clearCredManTimeouts(ctx: Context) {
        // Already zero: no write and no log.
        if (prefs(ctx).getInt(K_TIMEOUTS, 0) == 0) return
        prefs(ctx).edit { putInt(K_TIMEOUTS, 0) }
        KmLog.i("KM_License", "credential manager succeeded; timeout streak reset")
    }
}
