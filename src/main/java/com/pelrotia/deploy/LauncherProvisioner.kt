/*
 * Decides whether the launcher package must be installed or replaced, then fetches a hash-checked
 * APK and installs it through root. ensure admits a pass only when LauncherRetryGate allows it and
 * no other pass holds the running flag, then records the outcome of ensureBlocking back into the
 * gate. ensureBlocking reads the installed signer digests, decides, checks the pending marker,
 * config need and root, gathers asset candidates, prepares a verified APK in the cache, optionally
 * uninstalls, installs and rechecks the signer. A SharedPreferences marker carries an unfinished
 * replacement across process restarts.
 */
package com.pelrotia.deploy

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import com.pelrotia.config.ConfigStore
import com.pelrotia.config.KmConfig
import com.pelrotia.config.RemoteAssets
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.config.HomeApp
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.license.ProductMode
import com.pelrotia.license.ProductModeReader
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Installs or replaces the Play-signed launcher when the configured startup/Home app needs it and
 * root is available. Every outcome is reported to the retry gate; failures are logged and, before
 * a replacement's uninstall, leave the installed package untouched.
 */
object LauncherProvisioner {
    private const val TAG = "KM_LauncherProvision"

    /**
     * Name of the SharedPreferences file; in this object it holds only the reinstall-pending
     * marker.
     */
    private const val PREFS = "launcher_provision"

    /**
     * Set before a replacing uninstall, so an interrupted replacement is resumed even when the
     * current config no longer needs the launcher. Cleared once the Play-signed launcher is seen.
     */
    private const val KEY_REINSTALL_PENDING = "reinstall_pending"

    /**
     * Relative to the app cache dir; the verified APK keeps a fixed name there so a later pass can
     * reuse it without downloading again.
     */
    private const val CACHE_DIR = "koala/launcher"
    private const val CACHE_APK = "km-launcher-play.apk"

    /** Spaces out repeated passes after NETWORK and FAILED outcomes. */
    private val retryGate = LauncherRetryGate()

    /** Only one pass runs at a time; a network-returned call that races it requests one more pass. */
    private val running = AtomicBoolean(false)
    /**
     * Set only by a network-returned call that finds a pass running, and read and cleared by that
     * pass when it ends, so several racing calls collapse into a single rerun.
     */
    private val rerunRequested = AtomicBoolean(false)

    /**
     * Assets (url|sha256) whose downloaded archive failed preflight during this process; they are
     * not downloaded again.
     */
    private val rejectedAssets = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Keying on both url and sha256 means a config that publishes a new hash at the same URL gets
     * attempted again.
     */
    private fun assetKey(asset: LauncherAsset): String = "${asset.url}|${asset.sha256}"

    /**
     * Matches the String-taking callback of installVerifiedApkViaSession and drops every value it
     * receives.
     */
    private fun ignoreString(@Suppress("UNUSED_PARAMETER") value: String) = Unit

    /**
     * These three flags keep the same info line from repeating on every pass; each is reset once
     * its branch is passed, so the message returns after the state changes back.
     */
    @Volatile
    private var loggedInstalled = false

    @Volatile
    private var loggedNotNeeded = false

    @Volatile
    private var loggedWaitingForRoot = false

    /**
     * @param networkReturned true when called because connectivity came back; lets a NETWORK
     * outcome retry at once and, while a pass is running, queues one more pass.
     */
    fun ensure(
        ctx: Context,
        trigger: String,
        networkReturned: Boolean = false,
    ) {
        // Checked before the running flag, so a gated call neither runs a pass nor queues a rerun.
        if (!retryGate.mayRun(SystemClock.elapsedRealtime(), networkReturned)) return

        if (running.compareAndSet(false, true)) {
            try {
                val outcome =
                    try {
                        // Any Throwable, errors included, becomes FAILED below, so the gate backs
                        // off instead of the exception reaching the caller.
                        ensureBlocking(ctx.applicationContext, trigger)
                    } catch (e: Throwable) {
                        KmLog.e(TAG, "launcher provision failed unexpectedly (" + trigger + "); will retry", e)
                        LauncherProvisionOutcome.FAILED
                    }

                // Recorded inside the try, so the finally still releases the running flag if
                // recording throws.
                retryGate.record(outcome, SystemClock.elapsedRealtime())
            } finally {
                // Released before the rerun check so the recursive ensure below can take the flag
                // again.
                running.set(false)
            }

            // The rerun passes networkReturned=true, so a NETWORK outcome from the pass just
            // recorded does not block it; a trigger of "boot" is logged as "boot+rerun".
            if (rerunRequested.getAndSet(false)) ensure(ctx, "$trigger+rerun", networkReturned = true)
        } else if (networkReturned) {
            // A racing network-returned call queues exactly one more pass after the current one.
            rerunRequested.set(true)
        }
    }

    private fun ensureBlocking(
        ctx: Context,
        trigger: String,
    ): LauncherProvisionOutcome {
        // Null means the launcher package is not installed; any other failure ends the pass as
        // FAILED before anything is changed.
        val installedSignerDigests =
            try {
                installedReleaseSignerDigests(ctx.packageManager)
            } catch (e: Throwable) {
                KmLog.w(TAG, "cannot inspect installed release launcher; leave it untouched", e)
                return LauncherProvisionOutcome.FAILED
            }
        val decision = decideLauncherProvision(installedSignerDigests)

        if (decision == LauncherProvisionDecision.NOOP) {
            if (!loggedInstalled) {
                KmLog.i(TAG, "Play-signed launcher already installed; no asset/root/network/version work")
            }
            // Set after the check so the message is logged once per stretch of NOOP passes.
            loggedInstalled = true
            // A previously interrupted repair has reached the target; clear the retry marker.
            provisionPrefs(ctx)
                ?.takeIf { it.contains(KEY_REINSTALL_PENDING) }
                ?.edit()
                ?.remove(KEY_REINSTALL_PENDING)
                ?.apply()
            return LauncherProvisionOutcome.SETTLED
        }
        loggedInstalled = false

        // The pending marker wins over launcherNeededNow: after a replacing uninstall the config
        // may no longer point at the launcher, and the pass still reinstalls it. Unreadable prefs
        // count as not pending.
        if (provisionPrefs(ctx)?.getBoolean(KEY_REINSTALL_PENDING, false) != true && !launcherNeededNow(ctx)) {
            if (!loggedNotNeeded) {
                KmLog.i(
                    TAG,
                    "launcher " + decision.name.lowercase() +
                        " skipped: the startup and Home apps are other installed apps",
                )
            }
            loggedNotNeeded = true
            // SETTLED lets the gate admit the next pass at once, so a later config change is
            // picked up on the next call.
            return LauncherProvisionOutcome.SETTLED
        }
        loggedNotNeeded = false
        // Every mutating step below runs through root; without it there is nothing to do yet,
        // so the pass settles.
        if (!Su.hasRoot()) {
            if (!loggedWaitingForRoot) {
                KmLog.i(
                    TAG,
                    "launcher " + decision.name.lowercase() + " needed but waiting for root (trigger=" + trigger + ")",
                )
            }
            loggedWaitingForRoot = true

            // Missing root settles rather than fails, so no backoff builds up while waiting for
            // it.
            return LauncherProvisionOutcome.SETTLED
        }
        loggedWaitingForRoot = false
        KmLog.i(TAG, "launcher " + decision.name.lowercase() + " needed (trigger=" + trigger + ")")

        // Candidates come from the persisted launcher asset; when there are none, refresh the
        // config once and read them again.
        var candidates =
            launcherAssetCandidates(
                persistedUrl = RemoteAssets.LAUNCHER_PLAY_URL,
                persistedSha256 = RemoteAssets.LAUNCHER_PLAY_SHA256,
            )
        if (candidates.isEmpty()) {
            // A refresh that throws counts as not refreshed.
            val refreshed = runCatching { ConfigStore.refresh(ctx) }.getOrDefault(false)
            candidates =
                launcherAssetCandidates(
                    persistedUrl = RemoteAssets.LAUNCHER_PLAY_URL,
                    persistedSha256 = RemoteAssets.LAUNCHER_PLAY_SHA256,
                )
            // The refreshed flag splits the empty case: refresh failed and still no asset gives
            // NETWORK, while refresh succeeded but still no asset falls through to FAILED below.
            if (candidates.isEmpty() && !refreshed) {
                KmLog.w(
                    TAG,
                    "no launcher asset yet: the hub's config could not be fetched or accepted (reason above); " +
                        "retrying when the network returns",
                )
                return LauncherProvisionOutcome.NETWORK
            }
        }
        if (candidates.isEmpty()) {
            KmLog.e(
                TAG,
                "no signed launcher asset available (the launcher slot carries no play group / " +
                    "was rejected by the revision gate) -> installed package left untouched",
            )
            return LauncherProvisionOutcome.FAILED
        }
        // A Failed result returns its own outcome, NETWORK or FAILED, straight to ensure.
        val prepared =
            when (val p = prepareVerifiedApk(ctx, candidates)) {
                is PreparedApk.Ready -> p.apk
                is PreparedApk.Failed -> return p.outcome
            }
        // Rechecked because downloading and preflight can take a while; nothing has been changed
        // yet, so the pass settles.
        if (!Su.hasRoot()) {
            KmLog.w(TAG, "root went away after APK preflight; leave installed launcher untouched")
            return LauncherProvisionOutcome.SETTLED
        }
        if (decision == LauncherProvisionDecision.REPLACE) {
            // commit writes synchronously, so the marker is on disk before the uninstall; if the
            // process dies between uninstall and install, the next pass still sees it.
            provisionPrefs(ctx)?.edit()?.putBoolean(KEY_REINSTALL_PENDING, true)?.commit()
        }

        // A replacement uninstalls the current launcher first; the pending marker set above makes
        // an interrupted replacement resume on a later pass.
        if (decision == LauncherProvisionDecision.REPLACE && !uninstallReleaseLauncher()) {
            // The pending marker stays set, so a later pass retries the replacement.
            KmLog.e(TAG, "old/non-Play launcher uninstall failed; verified cache retained")
            return LauncherProvisionOutcome.FAILED
        }
        // Installs from the cache file; on failure the file stays, and the next pass reuses it
        // once it validates against a candidate.
        if (!ApkInstaller.installVerifiedApkViaSession(ctx, prepared, ::ignoreString)) {
            KmLog.e(TAG, "Play-signed launcher install failed; verified cache retained at " + prepared.absolutePath)
            return LauncherProvisionOutcome.FAILED
        }

        // The installer's success is not trusted alone; signers are re-read and the decision must
        // now be NOOP.
        val postInstallSignerDigests =
            try {
                installedReleaseSignerDigests(ctx.packageManager)
            } catch (e: Throwable) {
                KmLog.w(TAG, "launcher installed but signer recheck failed", e)
                return LauncherProvisionOutcome.FAILED
            }
        if (decideLauncherProvision(postInstallSignerDigests) != LauncherProvisionDecision.NOOP) {
            KmLog.e(TAG, "launcher install returned success but Play signer is not visible")
            return LauncherProvisionOutcome.FAILED
        }
        // apply is enough here: if the removal is lost, the NOOP branch clears the marker on a
        // later pass.
        provisionPrefs(ctx)
            ?.edit()
            ?.remove(KEY_REINSTALL_PENDING)
            ?.apply()
        KmLog.i(TAG, "Play-signed launcher " + decision.name.lowercase() + " completed")
        return LauncherProvisionOutcome.SETTLED
    }

    /**
     * Returns null only when the package is absent; other exceptions propagate to callers, which
     * catch them.
     */
    private fun installedReleaseSignerDigests(pm: PackageManager): Set<String>? {
        val info =
            try {
                packageInfo(pm, "com.pelrotia.launcher")
            } catch (_: PackageManager.NameNotFoundException) {
                return null
            }
        return signerDigests(info)
    }

    /**
     * Whether the configured startup or Home app requires the launcher; configured targets are
     * checked with [isLaunchTargetAvailable].
     */
    private fun launcherNeededNow(ctx: Context): Boolean {
        val prefs = KmConfig.projectionPrefs(ctx)

        // The lambda lets launcherNeeded ask whether a configured package can be launched.
        return launcherNeeded(
            basicMode = ProductModeReader.fromContext(ctx) is ProductMode.Basic,
            configuredStartup = StartupApp.get(prefs),
            configuredHome = HomeApp.get(prefs),
        ) { packageName ->
            isLaunchTargetAvailable(ctx, packageName)
        }
    }

    private fun packageInfo(
        pm: PackageManager,
        packageName: String,
    ): PackageInfo =
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 and later take a PackageInfoFlags object; older releases use the int-flag
            // overload.
            pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
        } else {
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    @Suppress("DEPRECATION")
    private fun archivePackageInfo(
        pm: PackageManager,
        apk: File,
    ): PackageInfo? =
        if (Build.VERSION.SDK_INT >= 33) {
            // Returns null when the archive cannot be parsed; validateArchive then passes a null
            // package name and an empty signer set.
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
        } else {
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    /**
     * Returns a verified launcher APK: the cached copy when it matches a candidate, else the first
     * candidate that downloads and passes preflight. Fails with NETWORK only when every download
     * attempt failed with an I/O error.
     */
    private fun prepareVerifiedApk(
        ctx: Context,
        candidates: List<LauncherAsset>,
    ):
        PreparedApk {
        val pm = ctx.packageManager
        // The mkdirs result is ignored; a directory that cannot be created shows up later as a
        // download error.
        val cacheDir = File(ctx.cacheDir, CACHE_DIR).apply { mkdirs() }
        val final = File(cacheDir, CACHE_APK)
        // The cached file is checked against each candidate's hash and the first match wins;
        // rejectedAssets is not consulted for a cache hit.
        if (final.isFile) {
            candidates
                .firstOrNull { candidate -> validateArchive(pm, final, candidate.sha256) == null }
                ?.let { verified ->
                    KmLog.i(TAG, "reuse previously verified launcher APK cache for " + verified.url)
                    return PreparedApk.Ready(final)
                }
        }
        // A cached file that matches no candidate is removed; if removal fails the pass is FAILED
        // rather than leaving a stale file at the target name.
        if (final.exists() && !final.delete()) {
            KmLog.e(TAG, "cannot remove stale launcher cache")
            return PreparedApk.Failed(LauncherProvisionOutcome.FAILED)
        }
        // Candidates whose archive already failed preflight are skipped, so a bad published file
        // is not downloaded on every pass.
        val attemptable = candidates.filterNot { assetKey(it) in rejectedAssets }
        if (attemptable.isEmpty()) {
            KmLog.w(
                TAG,
                "every published launcher asset already failed its preflight in this process; not " +
                    "downloading again until the config changes",
            )
            return PreparedApk.Failed(LauncherProvisionOutcome.FAILED)
        }
        // Downloads go to a separate file, so the final name only ever holds an archive that
        // passed preflight.
        val download = File(cacheDir, "$CACHE_APK.download").apply { delete() }
        // Stays true only if every attempt threw an IOException. With two candidates, an
        // IOException then a preflight failure gives FAILED; two IOExceptions give NETWORK.
        var allNetworkFailures = true
        for (asset in attemptable) {
            try {
                download.delete()
                ApkInstaller.downloadTo(asset.url, download)
                val err = validateArchive(pm, download, asset.sha256)
                if (err != null) {
                    allNetworkFailures = false
                    rejectedAssets.add(assetKey(asset))
                    KmLog.w(TAG, "downloaded launcher candidate preflight failed for " + asset.url + ": " + err)
                    continue
                }
                // When renaming fails, the archive is copied over the target and the partial file
                // removed.
                if (!download.renameTo(final)) {
                    download.copyTo(final, overwrite = true)
                    download.delete()
                }
                KmLog.i(TAG, "launcher APK downloaded and preflight verified from " + asset.url)
                val ret = PreparedApk.Ready(final)
                download.delete()
                return ret
            } catch (e: Throwable) {
                // Non-I/O exceptions are not added to rejectedAssets, so that candidate is tried
                // again on a later pass.
                if (e !is IOException) allNetworkFailures = false
                KmLog.w(TAG, "launcher candidate failed for " + asset.url + "; trying next trusted asset", e)
            } finally {
                // Also runs after a successful move, removing any leftover partial file.
                download.delete()
            }
        }
        if (allNetworkFailures) {
            KmLog.w(
                TAG,
                "no launcher asset could be downloaded (network); installed package unchanged, " +
                    "retrying when the network returns",
            )
            return PreparedApk.Failed(LauncherProvisionOutcome.NETWORK)
        }
        KmLog.e(TAG, "every trusted launcher asset failed; installed package unchanged")
        return PreparedApk.Failed(LauncherProvisionOutcome.FAILED)
    }

    /**
     * Returns null when the preferences cannot be opened; callers then skip marker handling.
     */
    private fun provisionPrefs(ctx: Context): SharedPreferences? =
        runCatching { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }.getOrNull()

    /**
     * One lowercase hex SHA-256 per current signer certificate, 64 characters each (byte 0x0a
     * becomes "0a"); a missing signingInfo gives an empty set.
     */
    private fun signerDigests(info: PackageInfo): Set<String> =
        (info.signingInfo?.apkContentsSigners ?: emptyArray())
            .mapTo(mutableSetOf()) { sig ->
                MessageDigest
                    .getInstance("SHA-256")
                    .digest(sig.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }

    /** Uninstalls the installed launcher package through root `pm`; false when pm reports failure. */
    private fun uninstallReleaseLauncher(): Boolean {
        // Runs through the root shell, so it acts even though the launcher is another app's
        // package.
        val r = Su.exec("pm uninstall com.pelrotia.launcher")
        // stdout and stderr are joined so pmStepFailed can inspect both along with the exit
        // status.
        val out = (r.out + r.err).joinToString("; ")
        if (ApkInstaller.pmStepFailed(r.isSuccess, out)) {
            KmLog.e(TAG, "pm uninstall failed: $out")
            return false
        }
        return true
    }

    private fun validateArchive(
        pm: PackageManager,
        apk: File,
        expectedSha256: String,
    ): LauncherApkPreflightFailure? {
        // Hash of the whole downloaded or cached file, compared by validateLauncherApk with the
        // asset's published sha256.
        val sha = ApkInstaller.sha256Of(apk)

        val info = archivePackageInfo(pm, apk)
        // A null result means the archive passed; callers treat any non-null value as a preflight
        // failure.
        return validateLauncherApk(
            actualSha256 = sha,
            archivePackageName = info?.packageName,
            archiveSignerCertSha256 = info?.let(::signerDigests).orEmpty(),
            expectedSha256 = expectedSha256,
        )
    }

    /**
     * Ready carries the verified cache file to install; Failed carries the outcome ensureBlocking
     * returns.
     */
    sealed interface PreparedApk {
        class Ready(val apk: File) : PreparedApk

        class Failed(val outcome: LauncherProvisionOutcome) : PreparedApk
    }
}
