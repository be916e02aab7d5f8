package com.pelrotia.engine

import android.content.Context
import android.os.SystemClock
import com.pelrotia.coreapi.KmLog
import java.util.Base64

/**
 * Whether the app side can load the core: the device key and wrapped core key from the
 * device-protected `km_license` store, and [KmCore.canDecrypt] on the cached core, else the one
 * bundled in the APK. KmCore fails closed, so a missing native library reads as not loadable.
 */
object AppCoreCheck {
    private const val TAG = "KM_AppCoreCheck"
    private const val BUNDLED_CORE_ASSET = "core.enc"

    /**
     * [checkRan] is false when there was no key or no core to check. [provisionedAfterBoot] is true
     * when the core key was stamped after this boot began, so the running hooks cannot have it yet.
     */
    data class Readiness(
        val hasCoreKey: Boolean,
        val checkRan: Boolean,
        val coreLoadable: Boolean,
        val provisionedAfterBoot: Boolean,
    )

    fun read(ctx: Context): Readiness {
        val prefs = ctx.createDeviceProtectedStorageContext()
            .getSharedPreferences("km_license", Context.MODE_PRIVATE)
        val privW = prefs.getString("device_priv_w", null)
        val wrapped = prefs.getString("core_key_wrapped", null)
        if (privW.isNullOrBlank() || wrapped.isNullOrBlank()) {
            return Readiness(hasCoreKey = false, checkRan = false, coreLoadable = false, provisionedAfterBoot = false)
        }
        val bootStartedAt = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val provisionedAfterBoot = prefs.getLong("core_key_cached_at", 0L) > bootStartedAt
        val enc = CoreCache(ctx).cachedEnc()
            ?: runCatching { ctx.assets.open(BUNDLED_CORE_ASSET).use { it.readBytes() } }.getOrNull()
        if (enc == null) {
            KmLog.i(TAG, "no cached or bundled core to check")
            return Readiness(hasCoreKey = true, checkRan = false, coreLoadable = false, provisionedAfterBoot = provisionedAfterBoot)
        }
        val loadable = runCatching {
            KmCore.canDecrypt(Base64.getDecoder().decode(privW), Base64.getDecoder().decode(wrapped), enc)
        }.getOrDefault(false)
        KmLog.i(TAG, "core check: loadable=$loadable provisionedAfterBoot=$provisionedAfterBoot")
        return Readiness(hasCoreKey = true, checkRan = true, coreLoadable = loadable, provisionedAfterBoot = provisionedAfterBoot)
    }
}
