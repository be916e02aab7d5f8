package com.pelrotia.license

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * Recomputes the product mode from the cached license state in device-protected storage
 * (`km_license`): the signed envelope, the device public key and the entitlement status.
 * A value that cannot be read, decoded or verified is passed on as null.
 */
object ProductModeReader {

    fun fromContext(context: Context, nowMs: Long = System.currentTimeMillis()): ProductMode {
        // Device-protected storage can be read before the user first unlocks, so the mode can be
        // worked out during direct boot.
        val prefs = context.createDeviceProtectedStorageContext()
            .getSharedPreferences("km_license", Context.MODE_PRIVATE)
        return fromPrefs(prefs, nowMs)
    }

    internal fun fromPrefs(
        prefs: SharedPreferences,
        nowMs: Long,
        verify: (String) -> License = { LicenseSigning.verifyAndParse(it) },
    ): ProductMode {
        // Each of the three reads fails on its own to null, and decideProductMode decides what a
        // null means.
        val envelope = runCatching { prefs.getString("license_envelope", null) }.getOrNull()
        // A missing envelope skips verify, and any exception from verify gives a null license.
        val license = envelope?.let { runCatching { verify(it) }.getOrNull() }
        // The fingerprint is DeviceKey.fpOf over the Base64-decoded device public key bytes.
        val devicePubFp = runCatching { prefs.getString("device_pub", null)?.let { DeviceKey.fpOf(Base64.getDecoder().decode(it)) } }.getOrNull()
        val entStatus = runCatching { prefs.getString("ent_status", null) }.getOrNull()
        return decideProductMode(license, nowMs, devicePubFp, entStatus)
    }
}
