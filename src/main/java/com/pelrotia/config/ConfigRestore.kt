/*
 * Restores the projection prefs from a stored snapshot at most once, then applies the keep-alive
 * default. maybeRestore skips the restore when the _restored marker is set, the snapshot is
 * missing or unparsable, or its schema is newer than supported. Otherwise it posts the snapshot
 * locale to the main looper and writes the values in a single edit. initializeProjectionDefaults
 * runs afterwards whether or not a restore happened.
 */
package com.pelrotia.config

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.os.LocaleListCompat
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.config.AppLocale
import com.pelrotia.coreapi.config.KeepAliveSeconds

/**
 * 설정 스냅샷 복원과 프로젝션 기본값 초기화.
 *
 * KeepAliveSeconds는 값이 없거나 180이면 60으로 설정하고, 그 밖의 값은 그대로 둔다.
 */
object ConfigRestore {
    private const val TAG = "KM_ConfigRestore"
    /**
     * Marker key, written true in the same edit as the restored values, so later calls skip the
     * restore.
     */
    private const val RESTORED = "_restored"

    fun maybeRestore(ctx: Context) {
        val dp = KmConfig.projectionPrefs(ctx)
        restoreSnapshotIfNeeded(dp)
        initializeProjectionDefaults(dp)
    }

    private fun restoreSnapshotIfNeeded(dp: SharedPreferences) {
        val restored = dp.getBoolean(RESTORED, false)
        val hasSnapshot = ConfigBackupStore.exists()
        if (!ConfigSnapshot.shouldRestore(hasSnapshot, restored)) return

        val parsed = ConfigBackupStore.read()?.let(ConfigSnapshot::parse)
        if (parsed == null) {
            KmLog.w(TAG, "snapshot unreadable/corrupt, skip restore")
            return
        }
        // Versions at or below ConfigSnapshot.VERSION pass; a v2 snapshot against VERSION 1 is
        // skipped without touching prefs.
        if (!ConfigSnapshot.isSupportedVersion(parsed.version)) {
            KmLog.w(TAG, "snapshot schema v${parsed.version} > supported v${ConfigSnapshot.VERSION}, skip restore")
            return
        }

        (parsed.values[AppLocale.key] as? String)
            ?.takeIf { it.isNotBlank() }
            ?.let { locale ->
                Handler(Looper.getMainLooper()).post {
                    // Posted to the main looper, so the locale applies after this method returns;
                    // a missing, non-string or blank value leaves it unchanged.
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locale))
                }
            }

        dp.edit {
            ConfigSnapshot.applyInto(this, parsed)
            // Shadow startup flags are not carried over from a restored snapshot.
            remove("_basic_shadow_startup_armed")
            remove("_basic_shadow_startup")
            putBoolean(RESTORED, true)
        }
        KmLog.i(TAG, "restored ${parsed.values.size} keys from snapshot")
    }
}

fun initializeProjectionDefaults(prefs: SharedPreferences) {
    val keepAliveCfg = KeepAliveSeconds
    val keepAliveMissing = !prefs.contains(keepAliveCfg.key)
    val keepAliveSafetyFloor = keepAliveCfg.get(prefs) == 180
    if (!keepAliveMissing && !keepAliveSafetyFloor) return

    prefs.edit { keepAliveCfg.put(this, 60) }
}
