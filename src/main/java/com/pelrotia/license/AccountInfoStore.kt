package com.pelrotia.license

import android.content.Context
import android.content.SharedPreferences

/**
 * Small persistent cache of the account's email, display name and photo,
 * kept in device-protected storage so it can be read before the user unlocks.
 */
object AccountInfoStore {
    /**
     * This file is shared with CheckoutPrefs, so keys here must not collide with its checkout_
     * keys.
     */
    private const val PREFS = "km_license"
    private const val K_EMAIL = "account_email"
    private const val K_NAME = "account_name"
    private const val K_PHOTO = "account_photo"

    private fun prefs(ctx: Context) =
        ctx.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The cached account row, or null when neither email nor name is stored. */
    fun load(ctx: Context): AccountInfo? {
        val p = prefs(ctx)
        val email = p.getString(K_EMAIL, null)
        val name = p.getString(K_NAME, null)
        val photo = p.getString(K_PHOTO, null)
        // A stored photo alone does not count as an account.
        if (email == null && name == null) return null
        return AccountInfo(email, name, photo)
    }

    fun save(ctx: Context, email: String?, displayName: String?, photoUri: String?) {
        // In SharedPreferences, putString with null removes the key, so saving a null field clears
        // what was cached for it.
        prefs(ctx).edit()
            .putString(K_EMAIL, email)
            .putString(K_NAME, displayName)
            .putString(K_PHOTO, photoUri)
            .apply()
    }

    /** Removes the cached account. */
    fun clear(ctx: Context) {
        prefs(ctx).edit()
            .remove(K_EMAIL)
            .remove(K_NAME)
            .remove(K_PHOTO)
            .apply()
    }
}
