/*
 * Installs the module files carried inside an APK into the root manager's module directory, and
 * first prepares the Zygisk side they need. deploy runs the environment check, then either enables
 * Magisk's Zygisk or provisions a runtime for KernelSU/APatch, and then calls writeModule.
 * writeModule unpacks the module entries into a cache directory, copies them into place through a
 * root shell, stamps a fingerprint file and reads it back. syncModuleFromApk runs only
 * writeModule, and only over a module that is already there. lastProvisionFailure is reset at the
 * start of deploy and switchToRecommendedRuntime, and only provisionFailed sets it.
 */
package com.pelrotia.deploy

import android.content.Context
import com.pelrotia.R
import com.pelrotia.config.DeployBootId
import com.pelrotia.config.FILE_DEPLOY
import com.pelrotia.coreapi.KmLog
import com.pelrotia.provision.ProvisionFailure
import com.pelrotia.provision.ZygiskRuntime
import java.io.File
import java.util.zip.ZipFile

/**
 * Deploys the mirrorengine module from this APK through root, in [DeployStep] order:
 * environment check → Magisk built-in Zygisk → Zygisk runtime for KernelSU/APatch → extract →
 * write → verify. Takes effect after a reboot.
 */
object ModuleDeployer {
    private const val TAG = "KM_ModuleDeployer"

    /** The provision sub-reason of the last run; null when its provision step did not fail. */
    @Volatile
    var lastProvisionFailure: ProvisionFailure? = null
        private set

    /**
     * Stops at the first failing step and returns that step's outcome; each step also reports a
     * localized line through progress, so callers get a running log besides the result.
     */
    fun deploy(ctx: Context, progress: (String) -> Unit): DeployOutcome {
        // Cleared first so that a run which succeeds, or fails before provisioning, does not show
        // the previous run's sub-reason.
        lastProvisionFailure = null
        val env = RootEnv.checkEnv(ctx)
        progress(ctx.getString(R.string.log_env, env.summary))
        if (!env.canDeploy) {
            KmLog.w(TAG, "deploy: environment not deployable root=${env.root} zygisk=${env.zygisk}")
            progress(env.advice)
            return outcomeOfEnv(env.root)
        }
        // Only Magisk with Zygisk turned off enters here; Magisk with Zygisk on, and every other
        // root manager, skip this step.
        if (env.root == RootEnv.RootManager.MAGISK && env.zygisk == RootEnv.Zygisk.MAGISK_OFF) {
            if (!RootEnv.enableMagiskZygisk()) {
                progress(ctx.getString(R.string.log_zygisk_enable_failed))
                return DeployOutcome.Failure(DeployStep.MAGISK_ZYGISK_ENABLE, DeployReason.MAGISK_ZYGISK_ENABLE_FAILED)
            }
            progress(ctx.getString(R.string.log_zygisk_enabled))
        }
        if (env.zygisk == RootEnv.Zygisk.ABSENT &&
            (env.root == RootEnv.RootManager.KERNELSU || env.root == RootEnv.RootManager.APATCH)
        ) {
            progress(ctx.getString(R.string.log_provision_installing))
            // A null result means success; a ProvisionFailure is recorded by provisionFailed and
            // turned into the outcome.
            val failure = ZygiskRuntime.provision(ctx, env.root)
            if (failure != null) return provisionFailed(ctx, failure, progress)
            progress(ctx.getString(R.string.log_provision_done))
        }
        // packageCodePath is this app's installed APK, so a fresh deploy writes the module bundled
        // with the running app.
        val outcome = writeModule(ctx, ctx.packageCodePath, progress)
        if (outcome.ok) {
            // The boot id is stored only after a successful write, and apply saves it
            // asynchronously.
            ctx.getSharedPreferences(FILE_DEPLOY, Context.MODE_PRIVATE).edit()
                .also { DeployBootId.put(it, currentBootId()) }
                .apply()
            progress(ctx.getString(R.string.log_deploy_done))
        }
        KmLog.i(TAG, "deploy: ok=${outcome.ok} step=${outcome.stepWire} reason=${outcome.reasonWire}")
        return outcome
    }

    /** KernelSU/APatch: installs the recommended Zygisk runtime and disables the other candidates. */
    fun switchToRecommendedRuntime(ctx: Context, progress: (String) -> Unit): DeployOutcome {
        lastProvisionFailure = null
        val root = RootEnv.detectRootManager()
        // NONE and OTHER reuse the environment outcome; any other manager that is neither KernelSU
        // nor APatch, such as Magisk, gets UNSUPPORTED_ROOT and a progress line.
        if (root != RootEnv.RootManager.KERNELSU && root != RootEnv.RootManager.APATCH) {
            if (root == RootEnv.RootManager.NONE || root == RootEnv.RootManager.OTHER) return outcomeOfEnv(root)
            progress(ctx.getString(R.string.log_runtime_switch_unsupported))
            return DeployOutcome.Failure(DeployStep.ENV_CHECK, DeployReason.UNSUPPORTED_ROOT)
        }
        progress(ctx.getString(R.string.log_runtime_switch_start))
        val failure = ZygiskRuntime.install(ctx, root)
        if (failure != null) return provisionFailed(ctx, failure, progress)
        // A candidate gets a disable file only when its module directory exists, and each shell
        // result is ignored, so this step never fails the switch.
        ZygiskRuntime.CANDIDATE_IDS.filter { it != ZygiskRuntime.RECOMMENDED_ID }.forEach { id ->
            Su.exec("[ -d /data/adb/modules/$id ] && touch /data/adb/modules/$id/disable")
        }
        progress(ctx.getString(R.string.log_runtime_switch_done))
        return DeployOutcome.Success
    }

    /**
     * After an app update: rewrites the deployed module from [apk] so both halves match after the
     * reboot. Nothing is written when the module is not deployed.
     */
    fun syncModuleFromApk(ctx: Context, apk: File, progress: (String) -> Unit): DeployOutcome {
        if (!Su.hasRoot()) return outcomeOfEnv(RootEnv.RootManager.NONE)
        // A missing module.prop means nothing is deployed, and that counts as success with nothing
        // written.
        if (!Su.yes("test -f \"${ModuleStatus.moduleDir}/module.prop\"")) {
            KmLog.i(TAG, "sync: module not deployed; nothing to sync")
            return DeployOutcome.Success
        }
        return writeModule(ctx, apk.absolutePath, progress)
            .also { KmLog.i(TAG, "sync from ${apk.name}: ok=${it.ok} step=${it.stepWire}") }
    }

    private fun provisionFailed(ctx: Context, failure: ProvisionFailure, progress: (String) -> Unit): DeployOutcome {
        lastProvisionFailure = failure
        KmLog.w(TAG, "zygisk provision failed: $failure")
        progress(ctx.getString(R.string.log_provision_failed, failure.name.lowercase()))
        if (failure == ProvisionFailure.READ_FAILED) progress(ctx.getString(R.string.log_provision_manual))
        return outcomeOfProvision(failure)
    }

    /** MODULE_EXTRACT → MODULE_WRITE → MODULE_VERIFY from the APK at [apkPath]. */
    private fun writeModule(ctx: Context, apkPath: String, progress: (String) -> Unit): DeployOutcome {
        // The directory is wiped and recreated before use so files from an earlier run cannot be
        // copied along; the finally below removes it again.
        val work = File(ctx.cacheDir, "koala/module").apply { deleteRecursively(); mkdirs() }
        try {
            // Any exception while reading the APK, including a missing or corrupt file, ends the
            // run as MODULE_EXTRACT_FAILED with its message.
            val extracted = runCatching { extract(apkPath, work) }.getOrElse { e ->
                KmLog.e(TAG, "module extract failed", e)
                progress(ctx.getString(R.string.log_extract_failed, e.message ?: ""))
                return DeployOutcome.Failure(DeployStep.MODULE_EXTRACT, DeployReason.MODULE_EXTRACT_FAILED)
            }
            if (!File(work, "module.prop").isFile || extracted == 0) {
                progress(ctx.getString(R.string.log_module_missing_files))
                return DeployOutcome.Failure(DeployStep.MODULE_EXTRACT, DeployReason.MODULE_FILES_MISSING)
            }
            // The fingerprint comes from the same APK that was unpacked, so FP_FILE holds what
            // ModuleStatus.injectionSync computes for that APK.
            val fp = ModuleStatus.moduleFingerprint(apkPath)
            val dir = ModuleStatus.moduleDir
            // The && chain stops at the first failing command. rm -rf drops files the new module
            // no longer has, and copying '/.' takes the directory's contents, hidden files
            // included.
            val write = Su.exec(
                "rm -rf \"$dir\" && mkdir -p \"$dir\" && cp -r '${work.absolutePath}/.' \"$dir/\" && " +
                    "chmod -R 0755 \"$dir\" && echo $fp > \"$dir/${ModuleStatus.FP_FILE}\"",
            )
            if (!write.isSuccess) {
                val msg = (write.out + write.err).joinToString("; ")
                KmLog.e(TAG, "module write failed: $msg")
                progress(ctx.getString(R.string.log_write_module_failed, msg))
                return DeployOutcome.Failure(DeployStep.MODULE_WRITE, DeployReason.MODULE_WRITE_FAILED)
            }
            // Reads the fingerprint back through a fresh shell and also requires module.prop; a
            // mismatch fails without a progress line.
            if (Su.sh("cat \"$dir/${ModuleStatus.FP_FILE}\" 2>/dev/null") != fp || !Su.yes("test -f \"$dir/module.prop\"")) {
                return DeployOutcome.Failure(DeployStep.MODULE_VERIFY, DeployReason.MODULE_VERIFY_FAILED)
            }
            progress(ctx.getString(R.string.log_module_deployed))
            return DeployOutcome.Success
        } finally {
            // This also runs on the early returns, since the returns inside getOrElse leave
            // through this try.
            work.deleteRecursively()
        }
    }

    /** Unzips the module entries of [apkPath] into [into]; returns how many files were written. */
    private fun extract(apkPath: String, into: File): Int {
        var count = 0
        ZipFile(apkPath).use { zip ->
            for (entry in zip.entries()) {
                // Only file entries under APK_MODULE_PREFIX count; for example
                // assets/module/module.prop becomes module.prop in the work directory.
                if (entry.isDirectory || !entry.name.startsWith(ModuleStatus.APK_MODULE_PREFIX)) continue
                val rel = entry.name.removePrefix(ModuleStatus.APK_MODULE_PREFIX)
                // Entries may not climb out of the work directory.
                if (rel.split('/').any { it == ".." }) continue
                // Parent directories are created for nested entries such as zygisk/lib.so before
                // the file is opened for writing.
                val out = File(into, rel).apply { parentFile?.mkdirs() }
                zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                count++
            }
        }
        return count
    }
}
