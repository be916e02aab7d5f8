package com.pelrotia.update

import android.content.Context
import androidx.annotation.StringRes
import com.pelrotia.R
import com.pelrotia.config.AppRelease
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.ApkInstaller
import com.pelrotia.deploy.ModuleDeployer
import java.io.File

/**
 * Shared download-verify-sync-install body for the app self-updater. It carries no presentation;
 * each caller maps the [Result] to its own surface.
 *
 * [run] is BLOCKING and does network + disk work, so it must be called off the main thread.
 */
object AppUpdater {
    private const val TAG = "KM_Update"

    sealed interface Result {
        data object Ok : Result
        /** A refusal (before handing to the installer) or an installer error; [msgRes] for the UI. */
        data class Err(@param:StringRes val msgRes: Int) : Result
    }

    /**
     * Download [release] to a temp apk, verify its sha256 (fail-closed on mismatch/missing) and its
     * package identity, sync the module from the apk (a failed sync still installs the app), mark a
     * pending reboot ([UpdatePrefs.markPendingReboot]), then hand off to the installer.
     * Progress is null for indeterminate, else a fraction in 0..1.
     */
    fun run(
        ctx: Context,
        release: AppRelease,
        onStage: (Int) -> Unit,
        onProgress: (Float?) -> Unit
    ): Result {
        // The mkdirs() result is ignored, so a failure surfaces as a download error.
        val dir = File(ctx.cacheDir, "koala/update").apply { mkdirs() }
        val apk = File(dir, "km-${release.latestVersionCode}.apk")
        // Removes any leftover file for this version, so the download starts from empty.
        apk.delete()
        onStage(R.string.update_downloading)
        onProgress(null)
        try {
            // Example: 512 of 1024 bytes gives 0.5. An unknown total (≤ 0) gives null
            // (indeterminate). coerceIn caps an overshooting count at 1.
            ApkInstaller.downloadTo(release.url, apk) { done, total ->
                onProgress(if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else null)
            }
        } catch (e: Exception) {
            KmLog.e(TAG, "download failed", e)
            return Result.Err(R.string.update_download_failed)
        }
        val expectedSha256 = release.sha256
        // Refuses before hashing the file, so a release with no hash never installs.
        if (expectedSha256.isNullOrBlank()) {
            KmLog.w(TAG, "app release has no sha256 — refusing to install (fail-closed)")
            apk.delete()
            return Result.Err(R.string.update_integrity_failed)
        }
        onStage(R.string.update_verifying)
        onProgress(null)
        val actualSha256 = ApkInstaller.sha256Of(apk)
        // Case-insensitive, so upper- and lower-case hex digests match.
        if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
            KmLog.w(TAG, "integrity mismatch: want $expectedSha256 got $actualSha256")
            apk.delete()
            return Result.Err(R.string.update_integrity_failed)
        }
        // Before launching the system installer, verify the downloaded
        // package identity against the installed app.
        ApkInstaller.verifyRemoteApkSetAgainstInstalled(ctx, listOf(apk), "com.pelrotia.auto")
            ?.let {
                // A non-null result is the failure reason. Every refusal deletes the apk, so no
                // unverified file stays in the cache.
                KmLog.w(TAG, "self-update package identity preflight failed: $it")
                apk.delete()
                return Result.Err(R.string.update_integrity_failed)
            }

        onStage(R.string.update_syncing_module)
        onProgress(null)
        // Best-effort: a throw must never strand the app install.
        try {
            // Runs only after the hash and identity checks pass, so the module comes from a
            // verified apk.
            ModuleDeployer.syncModuleFromApk(ctx, apk) {}
        } catch (t: Throwable) {
            KmLog.w(TAG, "module sync threw (non-fatal), proceeding to install", t)
        }
        // A failure here is logged and the install still proceeds.
        try { UpdatePrefs.markPendingReboot(ctx) } catch (t: Throwable) {
            KmLog.w(TAG, "markPendingReboot failed (non-fatal)", t)
        }

        onStage(R.string.update_installing)
        val err = ApkInstaller.installApk(ctx, apk)
        // The apk is deleted after installApk returns, whatever the outcome.
        apk.delete()
        // A null err means success. Otherwise it is a string resource for the UI.
        return if (err == null) Result.Ok else Result.Err(err)
    }
}
