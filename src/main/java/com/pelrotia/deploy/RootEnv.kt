/*
 * Probes the device's root setup through su shell commands and turns the result into a deploy
 * verdict with localized advice. checkEnv is the entry point: it detects the root manager, looks
 * for Zygisk processes or active candidate modules, and reads Magisk's built-in Zygisk setting
 * only when needed. It passes those facts to the pure decideEnv and builds an EnvReport from
 * localized strings. detectManagerByPackage is a separate path that needs no su and only checks
 * which manager apps are installed. No mutable state is kept between calls.
 */
package com.pelrotia.deploy

import android.content.Context
import android.content.pm.PackageManager
import com.pelrotia.R
import com.pelrotia.coreapi.KmLog
import com.pelrotia.provision.ZygiskRuntime

/**
 * 根环境探测。
 * 识别 Root 管理器（Magisk/KSU/APatch）与 Zygisk 运行状态，给出改善建议。
 */
object RootEnv {
    private const val TAG = "KM_RootEnv"
    /**
     * Returns true at the first package the predicate accepts; with no packages given it returns
     * false.
     */
    private fun anyInstalled(isInstalled: (String) -> Boolean, vararg pkgs: String): Boolean = pkgs.any(isInstalled)
    /**
     * Any exception from getPackageInfo, not only a missing package, counts as not installed.
     */
    private fun hasPackage(pm: PackageManager, pkg: String): Boolean = try {
        pm.getPackageInfo(pkg, 0); true
    } catch (_: Exception) {
        false
    }


    enum class RootManager { NONE, MAGISK, KERNELSU, APATCH, OTHER }
    enum class Zygisk { READY, MAGISK_OFF, ABSENT, UNKNOWN }

    /**
     * runtimeModuleId and runtimeModuleVersion are filled only for KernelSU and APatch with an
     * active candidate module; otherwise they stay null.
     */
    data class EnvReport(
        val root: RootManager,
        val zygisk: Zygisk,
        val advice: String,
        val summary: String,
        /** 能否安全部署。false ⇒ 不可部署 */
        val canDeploy: Boolean,
        val runtimeModuleId: String? = null,
        val runtimeModuleVersion: String? = null,
    )

    /** 探测 Magisk 内建 Zygisk 开关（sqlite key='zygisk'）。null=探测不到 */
    private fun magiskZygiskEnabled(): Boolean? {
        val out = Su.sh("magisk --sqlite \"SELECT value FROM settings WHERE key='zygisk'\" 2>/dev/null")
        /**
         * If the output has no "value=", substringAfter yields an empty string, which maps to
         * null. For example, "value=1" gives "1" and so true.
         */
        val v = out.substringAfter("value=", "").trim()
        return when (v) { "1" -> true; "0" -> false; else -> null }
    }

    /** 开启 Magisk 内建 Zygisk：写 settings(zygisk)=1。成功=true */
    fun enableMagiskZygisk(): Boolean {
        // REPLACE INTO inserts or overwrites the 'zygisk' row, so a repeated call is harmless;
        // success comes only from the exec result's isSuccess.
        val r = Su.exec("magisk --sqlite \"REPLACE INTO settings (key,value) VALUES('zygisk',1)\"")
        if (!r.isSuccess) KmLog.w(TAG, "enableMagiskZygisk sqlite failed: ${r.err.joinToString("; ")}")
        return r.isSuccess
    }

    /**
     * 纯逻辑判定：给定管理器、Zygisk 是否就绪、Magisk 内建 zygisk 是否开启（仅 Magisk 有意义）
     * → (状态 zygisk, 能否安全部署)。
     * KSU/APatch 不走 Magisk 自带机制 → 需 Zygisk 实现模块（ABSENT）；Magisk 自带 Zygisk 但未开 → MAGISK_OFF。
     */
    fun decideEnv(mgr: RootManager, present: Boolean, magiskZygiskOn: Boolean?): EnvDecision = when (mgr) {
        // For Magisk both outcomes allow deployment. For example, present=false with
        // magiskZygiskOn=null gives MAGISK_OFF with canDeploy true.
        RootManager.MAGISK -> {
            if (present || magiskZygiskOn == true) EnvDecision(Zygisk.READY, true)
            else EnvDecision(Zygisk.MAGISK_OFF, true) // Magisk 可在开关后启用
        }
        RootManager.KERNELSU, RootManager.APATCH ->
            if (present) EnvDecision(Zygisk.READY, true) else EnvDecision(Zygisk.ABSENT, true)
        // An unknown manager without Zygisk is the only rooted case that blocks deployment.
        RootManager.OTHER ->
            if (present) EnvDecision(Zygisk.READY, true) else EnvDecision(Zygisk.ABSENT, false) // 未知管理器 + 无 zygisk ⇒ 阻断
        // With no root, present and magiskZygiskOn are ignored.
        RootManager.NONE -> EnvDecision(Zygisk.UNKNOWN, false) // 无 Root ⇒ 不可部署
    }

    data class EnvDecision(val zygisk: Zygisk, val canDeploy: Boolean)

    /**
     * Zygisk 运行态识别。优先进程证据（zygiskd 进程），兜底才查模块目录。
     */
    fun zygiskRuntimePresent(): Boolean {
        /**
         * Process evidence comes first, and the ps scan runs only when pidof prints nothing. Any
         * process line containing "zygisk" counts.
         */
        if (Su.sh("pidof zygiskd64 zygiskd32 zygisk-ptrace64 zygisk-ptrace32 2>/dev/null").isNotBlank() ||
            Su.yes("ps -A 2>/dev/null | grep -q zygisk")
        ) return true
        /**
         * Module directories are only a fallback; candidates are checked in list order until one
         * is active.
         */
        if (ZYGISK_MODULES.isNotEmpty() && ZYGISK_MODULES.any { moduleActive(it) }) return true
        return false
    }

    /** 识别 Root 管理器（APatch/KSU/Magisk/OTHER）；su 不可用时为 NONE */
    fun detectRootManager(): RootManager {
        // Order matters: APatch and KernelSU markers are tested before Magisk, so a device with
        // both /data/adb/ap and /data/adb/ksu reports APATCH.
        if (!Su.hasRoot()) return RootManager.NONE
        if (Su.yes("test -e /data/adb/apd -o -d /data/adb/ap")) return RootManager.APATCH
        if (Su.yes("test -e /data/adb/ksud -o -d /data/adb/ksu")) return RootManager.KERNELSU
        // Either a non-blank "magisk -V" output or the magisk64 binary is enough for MAGISK; only
        // when both are missing is the manager OTHER.
        if (Su.sh("magisk -V 2>/dev/null").isBlank() && !Su.yes("test -f /data/adb/magisk/magisk64")) return RootManager.OTHER
        return RootManager.MAGISK
    }

    /**
     * App 侧管理器识别：按已安装的管理器包名判断（无需 su）。
     * 顺序：APatch → KernelSU 系 → Magisk 系 → NONE。
     */
    fun detectManagerByPackage(ctx: Context): RootManager {
        val pm = ctx.packageManager
        return chooseManagerByInstalled { hasPackage(pm, it) }
    }

    /**
     * The first group with any installed package wins, so a device with both APatch and Magisk
     * apps is reported as APATCH. With nothing installed the result is NONE.
     */
    internal fun chooseManagerByInstalled(isInstalled: (String) -> Boolean): RootManager = when {
        anyInstalled(isInstalled, "me.bmax.apatch") -> RootManager.APATCH
        anyInstalled(isInstalled, "me.weishu.kernelsu", "com.rifsxd.ksunext", "com.sukisu.ultra") -> RootManager.KERNELSU
        anyInstalled(isInstalled, "com.topjohnwu.magisk", "io.github.vvb2060.magisk", "io.github.huskydg.magisk") -> RootManager.MAGISK
        else -> RootManager.NONE
    }

    /**
     * NONE and OTHER get localized labels; the named managers use fixed product names.
     */
    internal fun rootLabel(ctx: Context, m: RootManager): String = when (m) {
        RootManager.NONE -> ctx.getString(R.string.env_label_no_root)
        RootManager.MAGISK -> "Magisk"
        RootManager.KERNELSU -> "KernelSU"
        RootManager.APATCH -> "APatch"
        RootManager.OTHER -> ctx.getString(R.string.env_label_unknown_su)
    }

    internal fun moduleActive(id: String): Boolean {
        val dir = "/data/adb/modules/$id"
        // The test succeeds only if the directory exists and has neither a disable nor a remove
        // marker.
        return Su.yes(moduleEnabledTest(dir))
    }

    /**
     * Returns the first active candidate in ZYGISK_MODULES order, or null if none is active.
     */
    internal fun zygiskRuntimeModuleId(): String? =
        ZYGISK_MODULES.firstOrNull(::moduleActive)

    /**
     * Reads the first version= line of module.prop. A missing file or an empty value gives null.
     */
    internal fun zygiskRuntimeModuleVersion(id: String): String? =
        Su.sh("grep -m1 '^version=' /data/adb/modules/$id/module.prop 2>/dev/null")
            .substringAfter("version=", "").trim().takeIf { it.isNotBlank() }

    fun checkEnv(ctx: Context): EnvReport {
        val root = detectRootManager()
        // 无 Root 直接返回状态，不必跑模块脚本
        if (root == RootManager.NONE) {
            KmLog.i(TAG, "checkEnv: no root manager detected")
            val advice = ctx.getString(R.string.advice_no_root)
            return EnvReport(root, Zygisk.UNKNOWN, advice, ctx.getString(R.string.root_sum_none), canDeploy = false)
        }
        val label = rootLabel(ctx, root)
        val present = zygiskRuntimePresent()
        KmLog.i(TAG, "checkEnv: root=$root zygiskRuntimePresent=$present")
        // 仅在无运行证据且为 Magisk 时查询内建 Zygisk 开关，区分 READY 与 MAGISK_OFF。
        val magiskZygiskOn: Boolean? = if (root == RootManager.MAGISK && !present) magiskZygiskEnabled() else null
        val d = decideEnv(root, present, magiskZygiskOn)
        // The module lookup runs only for KernelSU and APatch. Magisk and OTHER reports carry no
        // module id or version.
        val rtModuleId = if (root == RootManager.KERNELSU || root == RootManager.APATCH) zygiskRuntimeModuleId() else null
        val rtModuleVer = rtModuleId?.let { zygiskRuntimeModuleVersion(it) }
        return when (d.zygisk) {
            Zygisk.READY -> EnvReport(
                root, Zygisk.READY, ctx.getString(R.string.advice_ready, label),
                ctx.getString(R.string.root_sum_ready, label), canDeploy = true,
                runtimeModuleId = rtModuleId, runtimeModuleVersion = rtModuleVer,
            )
            Zygisk.MAGISK_OFF -> EnvReport(
                root, Zygisk.MAGISK_OFF, ctx.getString(R.string.advice_zygisk_off, label),
                ctx.getString(R.string.root_sum_zygisk_off, label), canDeploy = true,
                runtimeModuleId = rtModuleId, runtimeModuleVersion = rtModuleVer,
            )
            Zygisk.ABSENT -> {
                // Only KernelSU and APatch get manager-specific wording. OTHER falls back to
                // generic unknown-environment text, and its canDeploy comes from the decision,
                // which is false.
                val advice = when (root) {
                    RootManager.KERNELSU, RootManager.APATCH -> ctx.getString(R.string.advice_zygisk_absent, label)
                    else -> ctx.getString(R.string.advice_zygisk_unknown)
                }
                val sum = when (root) {
                    RootManager.KERNELSU, RootManager.APATCH -> ctx.getString(R.string.root_sum_zygisk_absent, label)
                    else -> ctx.getString(R.string.root_sum_unknown)
                }
                EnvReport(root, Zygisk.ABSENT, advice, sum, canDeploy = d.canDeploy, runtimeModuleId = rtModuleId, runtimeModuleVersion = rtModuleVer)
            }
            // Builds the same report as the early no-root return, with no module info.
            Zygisk.UNKNOWN -> EnvReport(root, Zygisk.UNKNOWN, ctx.getString(R.string.advice_no_root), ctx.getString(R.string.root_sum_none), canDeploy = false)
        }
    }

    /**
     * The order of this list decides which module zygiskRuntimeModuleId reports when several are
     * active.
     */
    internal val ZYGISK_MODULES: List<String> = ZygiskRuntime.CANDIDATE_IDS
}
