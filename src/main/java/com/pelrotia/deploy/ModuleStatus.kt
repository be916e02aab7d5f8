package com.pelrotia.deploy

import android.content.Context
import android.os.SystemClock
import androidx.annotation.StringRes
import com.pelrotia.R
import com.pelrotia.config.KmConst
import com.pelrotia.update.InjectionSync
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * State of the deployed mirrorengine module (/data/adb/modules/<id>) and of its injection into
 * system_server, read through root. Without root every probe reads as absent.
 */
object ModuleStatus {
    /** Module files inside the APK, deployed as the module directory. */
    internal const val APK_MODULE_PREFIX = "assets/module/"
    /** Fingerprint of the deployed module files, written next to them at deploy. */
    internal const val FP_FILE = "km_fp"
    /** Left by the module's own boot guard when it disabled itself. */
    private const val AUTO_DISABLE_MARKER = "km_auto_disabled"

    internal val moduleDir: String get() = "/data/adb/modules/${KmConst.MODULE_ID}"

    /** The module's boot guard disabled it after failed boots. */
    fun isAutoDisabled(): Boolean = Su.yes("[ -f \"$moduleDir/disable\" ] && [ -f \"$moduleDir/$AUTO_DISABLE_MARKER\" ]")

    fun isModuleActive(ctx: Context): Boolean = RootEnv.moduleActive(KmConst.MODULE_ID)

    /** Turned off (or marked for removal) in the root manager by the user. */
    fun isSwitchedOff(): Boolean =
        Su.yes("[ -d \"$moduleDir\" ] && { [ -f \"$moduleDir/disable\" ] || [ -f \"$moduleDir/remove\" ]; } && [ ! -f \"$moduleDir/$AUTO_DISABLE_MARKER\" ]")

    /** Magisk leaves zygisk/unloaded in a module whose Zygisk library it did not load this boot. */
    fun isUnloadedByMagisk(): Boolean = Su.yes("test -f \"$moduleDir/zygisk/unloaded\"")

    /** system_server has this APK mapped, i.e. the native loader injected it. */
    fun isInjected(): Boolean = runningApkPath() != null

    @StringRes
    fun injectFailedMsgRes(root: RootEnv.RootManager, unloaded: Boolean): Int = when (root) {
        RootEnv.RootManager.MAGISK ->
            if (unloaded) R.string.module_inject_failed_magisk_unloaded else R.string.module_inject_failed_magisk
        RootEnv.RootManager.KERNELSU, RootEnv.RootManager.APATCH -> R.string.module_inject_failed_ksu
        else -> R.string.module_inject_failed
    }

    fun injectionSync(ctx: Context): InjectionSync {
        val deployed = Su.yes("test -f \"$moduleDir/module.prop\"")
        val deployedFp = if (deployed) Su.sh("cat \"$moduleDir/$FP_FILE\" 2>/dev/null").ifBlank { null } else null
        val running = runningApkPath()
        val bootStartedAt = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val updatedAt = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime }.getOrDefault(0L)
        return InjectionSync.compute(
            deployedModuleFp = deployedFp,
            currentModuleFp = runCatching { moduleFingerprint(ctx.packageCodePath) }.getOrDefault(""),
            // The running module's files are not observable; the APK update time stands in.
            runningModuleFp = null,
            apkUpdatedSinceBoot = updatedAt > bootStartedAt,
            runningInjectFp = running,
            currentInjectFp = ctx.packageCodePath,
            deployed = deployed,
            injected = running != null,
        )
    }

    /** The module.prop name of module [id]; blank when absent. */
    fun moduleName(id: String): String = moduleProp(id, "name")

    /** The module.prop version of module [id]; blank when absent. */
    fun moduleVersion(id: String): String = moduleProp(id, "version")

    private fun moduleProp(id: String, key: String): String =
        Su.sh("grep -m1 '^$key=' /data/adb/modules/$id/module.prop 2>/dev/null").substringAfter("$key=", "").trim()

    /** This app's APK path as mapped into system_server, or null. */
    private fun runningApkPath(): String? =
        Su.sh("grep -m1 -oE '/data/app/.*com\\.pelrotia\\.auto-[^ ]*/base\\.apk' /proc/$(pidof system_server)/maps 2>/dev/null")
            .ifBlank { null }

    /** SHA-256 over the names and CRCs of the module entries in [apkPath]. */
    internal fun moduleFingerprint(apkPath: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        ZipFile(apkPath).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory && it.name.startsWith(APK_MODULE_PREFIX) }
                .sortedBy { it.name }
                .forEach { digest.update("${it.name}:${it.crc}\n".toByteArray()) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
