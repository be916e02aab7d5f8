package com.pelrotia.config

import android.os.Build

/**
 * AA 兼容矩阵 + 环境校验。所有参数来自 [ConfigStore]：
 * 校验阈值 / 支持表全部经 ConfigStore 取，本类不持有硬编码。
 */
object CompatMatrix {

    /** 校验级别。 */
    enum class Level { OK, WARN, BLOCK, ABSENT }

    /**
     * These getters re-read ConfigStore on every access, so they follow config updates without
     * caching.
     */
    val MIN_SDK: Int get() = ConfigStore.get().minSdk
    val BUNDLED_AA: String get() = ConfigStore.get().bundledAa
    val SUPPORTED_AA: List<AaSupport> get() = ConfigStore.get().supported

    /** "降序"排的支持表。 */
    val SUPPORTED_AA_DESC: List<AaSupport> get() =
        SUPPORTED_AA.sortedWith { a, b -> compareMajorDescending(a, b) }

    /** 验证过的 SDK 集合（在此集合内 → OK）。 */
    val VERIFIED_SDK: Set<Int> get() = ConfigStore.get().verifiedSdk

    /** 最近一次 SDK 矩阵验证日期（来自远端 config）。 */
    val LAST_VERIFIED: String? get() = ConfigStore.get().lastVerified

    /**
     * "本应用能下"的最高 major —— verified && stable && downloadUrl != null 里排序后最大。
     */
    fun installTargetMajor(): String? =
        SUPPORTED_AA
            .filter { it.verified && it.stable && it.downloadUrl != null }
            .map { it.major }
            .sortedWith(
                compareBy(
                    { parseMajor(it) },
                    { parseMinor(it) },
                )
            )
            .lastOrNull()

    /** 取第一个点之前的段作为 major 数字；非数字 → 用 0 兜底。 */
    private fun parseMajor(s: String): Int = s.substringBefore(".").toIntOrNull() ?: 0

    /** 取第一个点之后的段作为 minor 数字（无点时取整串）；非数字 → 用 0 兜底。 */
    private fun parseMinor(s: String): Int = s.substringAfter(".").toIntOrNull() ?: 0

    /** 降序比较两个 AaSupport 的 major（高优先）。 */
    private fun compareMajorDescending(a: AaSupport, b: AaSupport): Int {
        return compareMajor(b.major, a.major)
    }

    private fun compareMajor(a: String, b: String): Int {
        val ax = parseMajor(a)
        val bx = parseMajor(b)
        // Major decides first and minor only breaks ties, numerically, e.g. "17.10" ranks above
        // "17.9" because 10 > 9.
        if (ax != bx) return ax - bx
        return parseMinor(a) - parseMinor(b)
    }

    /** 当前设备 Android 版本 = 三级。 */
    fun androidLevel(sdk: Int = Build.VERSION.SDK_INT): Level = when {
        // This is checked before VERIFIED_SDK, so an SDK below MIN_SDK is BLOCK even if listed as
        // verified.
        sdk < MIN_SDK -> Level.BLOCK
        sdk in VERIFIED_SDK -> Level.OK
        else -> Level.WARN // >max 或其他未验证
    }

    /** 给一个 AA versionName → 取 major 段（如 17.2.0 → "17.2"）。 */
    fun aaMajor(version: String?): String? {
        if (version == null) return null
        val parts = version.split(".")
        // A version without a dot, such as "17", has no major and becomes ABSENT in aaLevel.
        if (parts.size < 2) return null
        return "${parts[0]}.${parts[1]}"
    }

    /** 当前 AA 已装版本 → 级别。 */
    fun aaLevel(version: String?): Level {
        val major = aaMajor(version) ?: return Level.ABSENT
        // Matching uses the exact major string; a missing entry and verified=false both give WARN.
        return when (SUPPORTED_AA.find { it.major == major }?.verified) {
            true -> Level.OK
            else -> Level.WARN // 未知 / 未验证版本
        }
    }
}
