/*
 * Decides whether the held core delivery should be rechecked. A recheck is due when the AA version
 * changed, or when a day has passed since the last check under the same version.
 */
package com.pelrotia.license

/**
 * Core 重刷判定(纯函数,无 Android 依赖)。
 */
object CoreRefreshPolicy {
    /**
     * 仅按 AA 版本变化判定:需当前已持有分发物,当前 aaVer 非空,且缓存 aaVer 为空或与之不同。
     */
    fun needsCoreRefresh(
        currentAaVer: String?,
        cachedAaVer: String?,
        hasCoreDelivery: Boolean
    ): Boolean {
        if (!hasCoreDelivery) return false
        if (currentAaVer.isNullOrBlank()) return false
        // A missing cached version counts as a change, so a current "x" against a cached null
        // gives true.
        if (cachedAaVer.isNullOrBlank()) return true
        return currentAaVer != cachedAaVer
    }

    /**
     * 在 AA 版本判定之外:即便 AA 未变,只要持有分发物、当前 aaVer 非空,且从未校验过或距上次校验
     * 已超过 [SAME_AA_RECHECK_INTERVAL_MS],也放行一次。时间由调用方传入。
     */
    fun needsCoreRefresh(
        currentAaVer: String?,
        cachedAaVer: String?,
        hasCoreDelivery: Boolean,
        nowMs: Long,
        lastCoreCheckMs: Long
    ): Boolean {
        if (needsCoreRefresh(currentAaVer, cachedAaVer, hasCoreDelivery)) return true
        if (!hasCoreDelivery) return false
        if (currentAaVer.isNullOrBlank()) return false
        // Zero or below means the delivery was never checked, so the first call passes.
        if (lastCoreCheckMs <= 0L) return true
        // For example, a last check at 1,000 and now at 86,401,000 gives a gap of exactly
        // 86,400,000, which passes. A clock set back gives a negative gap and false.
        return (nowMs - lastCoreCheckMs) >= SAME_AA_RECHECK_INTERVAL_MS
    }

    const val SAME_AA_RECHECK_INTERVAL_MS: Long = 24L * 60L * 60L * 1000L
}
