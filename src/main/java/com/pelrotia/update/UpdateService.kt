/*
 * Exposes update state as read-only StateFlows, and only this object writes the mutable ones.
 * checkOnline refreshes the remote config on the IO dispatcher, then recompute rebuilds the
 * decision and the release history. startUpdate runs AppUpdater for an Available decision and
 * passes stage and progress through callbacks. It sets an error resource only after they reset.
 * dismiss stores the offered version code, which later recompute calls pass to AppUpdate.evaluate.
 */
package com.pelrotia.update

import android.content.Context
import com.pelrotia.BuildConfig
import com.pelrotia.config.ConfigStore
import com.pelrotia.config.KmProduct
import com.pelrotia.config.ReleaseNote
import com.pelrotia.coreapi.KmLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 更新门面：在线检查 → 判定（[UpdateDecision]）→ 执行（[AppUpdater]）。
 */
object UpdateService {
    private const val TAG = "KM_Update"

    /**
     * It starts as None, so dismiss and startUpdate do nothing until recompute produces an
     * Available decision.
     */
    private val _app = MutableStateFlow<UpdateDecision>(UpdateDecision.None)
    val app: StateFlow<UpdateDecision> = _app.asStateFlow()

    /** APP 版本履历。 */
    private val _releases = MutableStateFlow<List<ReleaseNote>>(emptyList())
    val releases: StateFlow<List<ReleaseNote>> = _releases.asStateFlow()

    private val _checking = MutableStateFlow(false)
    /**
     * This is true only inside checkOnline. Calling recompute directly does not set it.
     */
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    /** null=空闲；其它=正在执行的阶段。 */
    private val _stage = MutableStateFlow<Int?>(null)
    val stage: StateFlow<Int?> = _stage.asStateFlow()

    /** 执行进度；null=无进度值。 */
    private val _progress = MutableStateFlow<Float?>(null)
    val progress: StateFlow<Float?> = _progress.asStateFlow()

    /** 最近一次更新失败的消息资源 id；null=无错误。由 [startUpdate] 入口清空。 */
    private val _error = MutableStateFlow<Int?>(null)
    val error: StateFlow<Int?> = _error.asStateFlow()

    /** 刷新在线配置（失败只记日志、保留缓存）→ 重算判定。 */
    suspend fun checkOnline(ctx: Context) {
        _checking.value = true
        try {
            withContext(Dispatchers.IO) {
                // A refresh failure is swallowed, so recompute still runs on cached or bundled
                // data. The log call is wrapped as well, so an exception from logging cannot
                // escape.
                runCatching { ConfigStore.refresh(ctx) }
                    .onFailure { runCatching { KmLog.w(TAG, "online update check failed (offline?), keep cached", it) } }
            }
            recompute(ctx)
        } finally {
            // This runs even if recompute throws, so checking never stays true.
            _checking.value = false
        }
    }

    /** 忽略当前可用更新：记下其最新版本号。 */
    fun dismiss(ctx: Context) {
        (_app.value as? UpdateDecision.Available)?.let { UpdatePrefs.setDismissed(ctx, it.release.latestVersionCode) }
    }

    suspend fun recompute(ctx: Context) {
        // 远端配置取不到时退回内置的 APP 发布信息
        val compat = runCatching { ConfigStore.get() }.getOrNull()
        // The bundled release is used when ConfigStore.get throws or the config has no release for
        // the package.
        val app = compat?.releaseFor(KmProduct.releasePackage) ?: ConfigStore.bundledAppRelease(ctx)
        _app.value = AppUpdate.evaluate(BuildConfig.VERSION_CODE, app, UpdatePrefs.dismissedVersion(ctx), true)
        _releases.value = compat?.releaseHistoryFor(KmProduct.releasePackage)
            // 远端没给履历 → 退回发布信息自带的履历（按新→旧排）
            ?: app?.releases?.sortedByDescending { it.versionCode } ?: emptyList()
    }

    /**
     * 执行当前可用项的更新（执行中再调用无作用）。
     * 进度经 [stage]/[progress]/[error] 反馈。
     */
    suspend fun startUpdate(ctx: Context) {
        // Only an Available decision proceeds. Otherwise this returns without touching stage or
        // error.
        val d = _app.value as? UpdateDecision.Available ?: return
        val release = d.release
        if (_stage.value != null) return            // 执行中
        _error.value = null                          // 重试前清掉上次错误
        val result = try {
            withContext(Dispatchers.IO) {
                // If run throws instead of returning Err, the finally block resets stage and
                // progress, the exception propagates, and error stays null.
                AppUpdater.run(ctx, release,
                    onStage = { _stage.value = it },
                    onProgress = { _progress.value = it })
            }
        } finally {
            // Stage and progress are reset after success or failure, so a later call can start again.
            _stage.value = null
            _progress.value = null
        }
        // Error is set afterwards and stays until the next startUpdate clears it.
        if (result is AppUpdater.Result.Err) _error.value = result.msgRes
    }
}
