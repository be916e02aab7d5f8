package com.pelrotia.license

import android.content.Context
import android.content.SharedPreferences

/** Persists when checkout was launched and the entitlement state at that moment. */
object CheckoutPrefs {
    private const val SINCE = "checkout_pending_since"      // ms of the last checkout tap (0 = none)
    private const val PRE_EXP = "checkout_pre_exp"          // expiry recorded when checkout was marked pending
    private const val PRE_LAPSED = "checkout_pre_lapsed"    // whether the entitlement was lapsed when marked pending
    /**
     * Uses the same km_license file as AccountInfoStore, in device-protected storage so it can be
     * read before unlock.
     */
    private fun prefs(c: Context) =
        c.createDeviceProtectedStorageContext().getSharedPreferences("km_license", Context.MODE_PRIVATE)

    /** Record that checkout was just tapped. */
    fun markPending(
        c: Context,
        now: Long,
        preExp: Long,
        lapsed: Boolean,
    ) = prefs(c).edit()
        .putLong(SINCE, now)
        .putLong(PRE_EXP, preExp)
        .putBoolean(PRE_LAPSED, lapsed)
        .apply()

    /** When checkout was last tapped, or null if not pending. */
    fun pendingSince(c: Context): Long? = prefs(c).getLong(SINCE, 0L).takeIf { it > 0 }

    /** The expiry recorded when checkout was marked pending, or 0. */
    fun preExp(c: Context): Long = prefs(c).getLong(PRE_EXP, 0L)

    /**
     * Reads false when never marked, the same as not lapsed at checkout start.
     */
    fun preLapsed(c: Context): Boolean = prefs(c).getBoolean(PRE_LAPSED, false)

    /** Drop the marker. */
    fun clear(c: Context) =
        prefs(c).edit().remove(SINCE).remove(PRE_EXP).remove(PRE_LAPSED).apply()
}
