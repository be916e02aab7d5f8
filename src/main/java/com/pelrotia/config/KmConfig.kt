package com.pelrotia.config

import android.content.Context
import android.content.SharedPreferences
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.config.Cfg
import com.pelrotia.coreapi.config.FILE_PROJECTION
import com.pelrotia.coreapi.config.Store
import com.pelrotia.runIO

/**
 * 设置读写入口：每个 [Cfg] 落在自己的 SharedPreferences 文件里，[Store.DE] 走设备加密存储，
 * [Store.CE] 走凭据加密存储。投影设置（km_display）另有 root 备份快照，见 [backupProjectionAsync]。
 */
object KmConfig {
    private const val TAG = "KM_Config"

    /** Outcome of [setAndBackupBlocking]: the local commit and the root snapshot rewrite. */
    data class SaveResult(val localSaved: Boolean, val rootBackupSaved: Boolean)

    private fun prefs(ctx: Context, file: String, store: Store): SharedPreferences {
        val storage = if (store == Store.DE) ctx.createDeviceProtectedStorageContext() else ctx
        return storage.getSharedPreferences(file, Context.MODE_PRIVATE)
    }

    private fun prefs(ctx: Context, cfg: Cfg<*>): SharedPreferences = prefs(ctx, cfg.file, cfg.store)

    /** The projection settings file (device-protected, so it is readable before first unlock). */
    fun projectionPrefs(ctx: Context): SharedPreferences = prefs(ctx, FILE_PROJECTION, Store.DE)

    fun <T> get(ctx: Context, cfg: Cfg<T>): T = cfg.get(prefs(ctx, cfg))

    /** Asynchronous write (apply). */
    fun <T> set(ctx: Context, cfg: Cfg<T>, value: T) {
        val e = prefs(ctx, cfg).edit()
        cfg.put(e, value)
        e.apply()
    }

    /** Synchronous write (commit); returns whether it reached the disk. */
    fun <T> setBlocking(ctx: Context, cfg: Cfg<T>, value: T): Boolean {
        val e = prefs(ctx, cfg).edit()
        cfg.put(e, value)
        return e.commit()
    }

    /**
     * Commits [value], then rewrites the root snapshot when [cfg] is a backed-up projection setting.
     * Blocking: call off the main thread.
     */
    fun <T> setAndBackupBlocking(ctx: Context, cfg: Cfg<T>, value: T): SaveResult {
        if (!setBlocking(ctx, cfg, value)) {
            KmLog.w(TAG, "commit of ${cfg.key} failed")
            return SaveResult(localSaved = false, rootBackupSaved = false)
        }
        val backedUp = cfg.backup && cfg.file == FILE_PROJECTION && backupProjection(ctx)
        return SaveResult(localSaved = true, rootBackupSaved = backedUp)
    }

    /** Rewrites the root snapshot of the projection settings in the background. */
    fun backupProjectionAsync(ctx: Context) {
        val app = ctx.applicationContext
        runIO { backupProjection(app) }
    }

    private fun backupProjection(ctx: Context): Boolean = try {
        ConfigBackupStore.write(ConfigSnapshot.serialize(projectionPrefs(ctx), System.currentTimeMillis()))
    } catch (t: Throwable) {
        KmLog.w(TAG, "projection snapshot backup failed", t)
        false
    }
}
