package com.pelrotia.provision

import android.content.Context
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.RootEnv
import com.pelrotia.deploy.Su
import java.io.File

/**
 * Zygisk for KernelSU and APatch, which have none built in: a runtime module (ZygiskNext or
 * ReZygisk). An installed but disabled one is enabled; otherwise the runtime bundled in the APK is
 * installed through the manager's own CLI. Takes effect after a reboot.
 */
object ZygiskRuntime {
    private const val TAG = "KM_ZygiskRuntime"

    /** Runtime module ids, in order of preference. */
    val CANDIDATE_IDS: List<String> = listOf("zygisksu", "rezygisk")

    /** The runtime the app ships and recommends. */
    const val RECOMMENDED_ID = "rezygisk"
    private const val BUNDLED_ASSET = "zygisk/rezygisk.zip"

    /** Makes a runtime module present for [root]; null on success. */
    fun provision(ctx: Context, root: RootEnv.RootManager): ProvisionFailure? {
        val disabled = CANDIDATE_IDS.firstOrNull { Su.yes("test -d /data/adb/modules/$it") }
        if (disabled != null) {
            val dir = "/data/adb/modules/$disabled"
            val r = Su.exec("rm -f '$dir/disable' '$dir/remove'")
            KmLog.i(TAG, "enable installed runtime $disabled: ok=${r.isSuccess}")
            return if (r.isSuccess) null else ProvisionFailure.ENABLE_FAILED
        }
        return install(ctx, root)
    }

    /** Installs the bundled runtime module with `ksud`/`apd module install`; null on success. */
    fun install(ctx: Context, root: RootEnv.RootManager): ProvisionFailure? {
        val zip = File(ctx.cacheDir, "koala/${BUNDLED_ASSET.substringAfterLast('/')}")
        val read = runCatching {
            zip.parentFile?.mkdirs()
            ctx.assets.open(BUNDLED_ASSET).use { input -> zip.outputStream().use { input.copyTo(it) } }
        }
        if (read.isFailure) {
            KmLog.w(TAG, "bundled runtime unreadable: ${read.exceptionOrNull()?.message}")
            return ProvisionFailure.READ_FAILED
        }
        val cli = if (root == RootEnv.RootManager.APATCH) "/data/adb/apd" else "/data/adb/ksud"
        val r = Su.exec("$cli module install '${zip.absolutePath}'")
        zip.delete()
        if (!r.isSuccess) {
            KmLog.w(TAG, "runtime install failed: ${(r.out + r.err).joinToString("; ")}")
            return ProvisionFailure.INSTALL_FAILED
        }
        KmLog.i(TAG, "runtime $RECOMMENDED_ID installed via $cli")
        return null
    }
}
