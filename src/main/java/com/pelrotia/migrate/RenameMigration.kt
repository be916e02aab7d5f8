/*
 * Drives an app rename migration through root. On the legacy build it downloads, checks and
 * installs the successor, then starts a background copy of its own data into it. On the successor
 * it starts the reverse copy, checks what arrived, deploys the root module and uninstalls the
 * legacy package. state() picks the side from KmProduct.isLegacyRelay and derives what to show
 * from marker files under filesDir/migration and from whether the peer package is installed.
 * runImport clears those markers, state() reports Imported once an ok imported marker exists, and
 * finish acts on that marker, writing deployed and then done.
 */
package com.pelrotia.migrate

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.pelrotia.config.AppRelease
import com.pelrotia.config.ConfigStore
import com.pelrotia.config.KmConfig
import com.pelrotia.config.KmProduct
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.config.AppLocale
import com.pelrotia.deploy.ApkInstaller
import com.pelrotia.deploy.DeployOutcome
import com.pelrotia.deploy.DeployReason
import com.pelrotia.deploy.ModuleDeployer
import com.pelrotia.deploy.RootEnv
import com.pelrotia.deploy.Su
import com.pelrotia.engine.AppCoreCheck
import com.pelrotia.license.DeviceKey
import com.topjohnwu.superuser.Shell
import java.io.File
import java.util.Collections

/**
 * Rename-migration orchestrator.
 *
 * - LEGACY (`isLegacyRelay`): `runRelay()` downloads the published successor
 *   build, verifies its sha256 and identity, installs it and hands off to it
 *   via a detached root copy script. Once the successor is installed, the
 *   legacy AA entry is disabled.
 * - AUTO: `runImport()` copies the legacy package's data with the same
 *   detached root copy script, and `finish()` verifies the import, deploys
 *   the root module and uninstalls the legacy package.
 *
 * Pure decisions live in MigrationPlan; this file performs the root-shell /
 * PackageManager side effects.
 */
object RenameMigration {

    /**
     * Component that quietLegacy disables or resets to its manifest default, addressed inside this
     * package.
     */
    private const val AA_SERVICE = "com.pelrotia.service.AaActivityService"
    private const val DEBUG_RELAY_APK = "/data/local/tmp/km-relay-test.apk"
    private const val DEPLOYED_FILE = "deployed"
    private const val DONE_FILE = "done"
    private const val LOCALE_APPLIED_FILE = "locale_applied"
    private const val TAG = "KM_Migrate"

    /**
     * Computed fresh by state() on each call; nothing here is cached except the auto-run claims.
     */
    sealed interface State {
        /** Legacy package installed, nothing imported yet. */
        data object ImportAvailable : State
        /** An import marker exists but is not ok, legacy package still installed. */
        data object ImportFailed : State
        /** Marker ok=true, not yet finished. */
        data class Imported(val marker: MigrationPlan.Marker) : State
        /** Migration finished during the current boot. */
        data object Done : State

        // Legacy-side states.
        data class RelayAvailable(val release: AppRelease) : State
        /**
         * Legacy side only: the peer package is already installed, whether or not it has deployed
         * yet.
         */
        data object MovedToAuto : State

        /** Nothing to show. */
        data object None : State
    }

    /**
     * Steps reported through onStage, in this order; runRelay reports VERIFY for both the hash and
     * the identity check.
     */
    enum class Stage {
        DOWNLOAD,
        VERIFY,
        INSTALL,
        HANDOVER,
        DEPLOY,
        REMOVE_OLD,
    }

    /**
     * Delegates to legacyState or autoState, which may also toggle the legacy component or queue a
     * locale change as side effects.
     */
    fun state(ctx: Context): State =
        if (KmProduct.isLegacyRelay) legacyState(ctx) else autoState(ctx)

    /**
     * Claims each auto-run-eligible state at most once per process.
     */
    private val autoRunClaimed = Collections.synchronizedSet(HashSet<String>())
    /**
     * Only RelayAvailable, ImportAvailable and Imported can be claimed. The key is the class name,
     * so two Imported states with different markers share one claim. Set.add returns false on a
     * repeat, so the second call in a process gets false.
     */
    fun claimAutoRun(state: State): Boolean =
        (state is State.RelayAvailable || state == State.ImportAvailable || state is State.Imported) &&
            autoRunClaimed.add(state::class.java.name)

    sealed interface Result {
        data object Ok : Result
        // noRoot is true only when the failure came from missing root, set by the root checks and
        // by a deploy failing with NO_ROOT.
        data class Err(val reason: String, val noRoot: Boolean = false) : Result
    }

    /**
     * Logs the reason as a warning before wrapping it, so each caller that returns through err is
     * logged once.
     */
    private fun err(reason: String, noRoot: Boolean = false): Result.Err {
        KmLog.w(TAG, reason)
        return Result.Err(reason, noRoot)
    }

    private fun markerDir(ctx: Context) = File(ctx.filesDir, "migration")

    /**
     * A missing or unreadable file yields null, which autoState treats as no import attempted yet.
     */
    private fun readMarker(ctx: Context): MigrationPlan.Marker? {
        val text = runCatching { File(markerDir(ctx), "imported").readText() }.getOrNull()
        return text?.let { MigrationPlan.parseMarker(it) }
    }

    /**
     * Shared by both sides: the relay copies from itself to the successor, the import copies from
     * the legacy package to itself.
     */
    private fun launchCopy(ctx: Context, from: String, to: String): Result {
        // Android uids are user id times 100000 plus the app id, so uid 1010123 gives user 10 and
        // the shell commands target that user.
        val user = Process.myUid() / 100_000
        // Per-app locales of the source are read through root on API 33+ only.
        val locales = if (Build.VERSION.SDK_INT >= 33) {
            MigrationPlan.parseAppLocales(
                Su.exec("cmd locale get-app-locales $from --user $user").out.joinToString("\n")
            )
        } else null
        // copyScript may throw on inputs it refuses; that becomes an Err and no script is written
        // or run.
        val script = try {
            MigrationPlan.copyScript(from, to, user, locales)
        } catch (e: Throwable) {
            return err("copy script rejected: ${e.message}")
        }
        val scriptFile = File(ctx.cacheDir, "km-migrate.sh")
        scriptFile.writeText(script)
        KmLog.i(TAG, "copy script launched: $from -> $to user=$user locales=${locales ?: "-"}")
        // Detached, so it outlives the calling process.
        Shell.cmd("nohup setsid sh '${scriptFile.absolutePath}' >/dev/null 2>&1 &").exec()
        // Ok only means the script was started; the shell command's own result is not checked and
        // the copy finishes later.
        return Result.Ok
    }

    /**
     * Order of checks: done stamp, then imported marker, then whether the legacy package is
     * installed.
     */
    private fun autoState(ctx: Context): State {
        // A finished migration outranks everything else; a `done` stamp
        // older than the current boot is discarded.
        val doneStamp = runCatching {
            File(markerDir(ctx), DONE_FILE).readText().trim().toLong()
        }.getOrNull()
        if (doneStamp != null) {
            // Wall clock minus time since boot is the boot instant. If boot was at 1000 and the
            // stamp is 1500, the migration finished this boot and Done is shown; a stamp of 900
            // predates the boot and gives None.
            return if (System.currentTimeMillis() - SystemClock.elapsedRealtime() > doneStamp) State.None
            else State.Done
        }
        val marker = readMarker(ctx)
        val peerPackage = KmProduct.peerPackage
        // An ok marker wins even if the legacy package is still installed, since finish has not
        // run yet.
        return if (marker != null && marker.ok) {
            State.Imported(marker).also { applyImportedLocaleOnce(ctx) }
        } else if (marker != null) {
            // A failed marker only matters while the legacy package exists to copy from again.
            if (isInstalled(ctx, peerPackage)) State.ImportFailed else State.None
        } else {
            if (isInstalled(ctx, peerPackage)) State.ImportAvailable else State.None
        }
    }

    /**
     * Applies the imported app language at most once; the marker is written
     * even when there is nothing to apply.
     */
    private fun applyImportedLocaleOnce(ctx: Context) {
        // The marker makes this run once per import; runImport deletes it so a new import applies
        // its language again.
        val marker = File(markerDir(ctx), LOCALE_APPLIED_FILE)
        if (marker.exists()) return
        val locale = runCatching { KmConfig.get(ctx, AppLocale) }.getOrNull()?.ifBlank { null }
        // Written before the language is applied, with an empty body when the config has no
        // locale; write failures are ignored.
        runCatching { marker.writeText(locale.orEmpty()) }
        locale?.let {
            // Posted to the main looper rather than run on whatever thread called state().
            Handler(Looper.getMainLooper()).post { applyImportedAppLanguage(it) }
        }
    }

    /** Applies the language only when the app has no language of its own yet. */
    fun applyImportedAppLanguage(language: String) {
        // An empty list means the app still follows the system language, so a language the user
        // already picked is kept.
        if (AppCompatDelegate.getApplicationLocales().isEmpty) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language))
            KmLog.i(TAG, "imported app language applied: $language")
        }
    }

    /**
     * Flag 0 asks for no extra package details; only the presence of the package matters.
     */
    fun isInstalled(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0); true
    } catch (e: PackageManager.NameNotFoundException) { false }

    // ---- legacy side ----

    private fun legacyState(ctx: Context): State {
        // Once the peer exists the legacy component is disabled only after the successor has
        // deployed, and restored otherwise.
        if (isInstalled(ctx, KmProduct.peerPackage)) {
            quietLegacy(ctx, successorDeployed())
            return State.MovedToAuto
        }
        // Restores the component if an earlier successor was removed before this call.
        quietLegacy(ctx, false)
        // Config read failures and a missing catalogue entry both end in None.
        val release = runCatching { ConfigStore.get().apps["com.pelrotia.auto"] }.getOrNull()
            ?: return State.None
        val fp = runCatching { DeviceKey.existingFpOrNull(ctx) }.getOrNull()
        // Devices without a device key are bucketed under one fixed fingerprint string, so they
        // all share the same rollout decision.
        return if (MigrationPlan.inRollout(fp ?: "no-device-key", release.rollout)) State.RelayAvailable(release)
        else State.None
    }

    /** Disables (or restores) the legacy AA entry. */
    private fun quietLegacy(ctx: Context, quiet: Boolean) {
        runCatching {
            val wanted = if (quiet) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            val name = ComponentName(ctx.packageName, AA_SERVICE)
            // Only writes when the setting differs, and DONT_KILL_APP keeps this process alive;
            // any exception is logged and swallowed.
            if (ctx.packageManager.getComponentEnabledSetting(name) != wanted) {
                ctx.packageManager.setComponentEnabledSetting(name, wanted, PackageManager.DONT_KILL_APP)
                KmLog.i(TAG, "legacy AA entry " + (if (quiet) "disabled" else "restored"))
            }
        }.onFailure {
            KmLog.w(TAG, "legacy AA entry toggle failed", it)
        }
    }

    /** Whether the successor has written its `deployed` marker. */
    private fun successorDeployed(): Boolean {
        // Reads the peer's private data directory, which needs root; a missing file or a failed su
        // both count as not deployed.
        val dir = "/data/user/" + Process.myUid() / 100_000 + "/" + KmProduct.peerPackage + "/files/migration"
        return Su.exec("[ -f '$dir/$DEPLOYED_FILE' ]").isSuccess
    }

    /**
     * True only on the legacy build with the peer installed and deployed.
     */
    fun legacyDeployBlocked(ctx: Context): Boolean =
        KmProduct.isLegacyRelay && isInstalled(ctx, KmProduct.peerPackage) && successorDeployed()

    /** Copies the successor's root policy from our own Magisk entry. */
    private fun preGrantSuccessorRoot(ctx: Context, successor: String) {
        // Only Magisk is handled; any other manager, or a detection error, skips the pre-grant and
        // leaves root to the normal prompt.
        val manager = runCatching { RootEnv.detectRootManager() }.getOrNull()
        if (manager != RootEnv.RootManager.MAGISK) {
            KmLog.i(TAG, "relay: root pre-grant skipped (manager=$manager)")
            return
        }
        val uid = runCatching { ctx.packageManager.getPackageUid(successor, 0) }.getOrNull()
        if (uid == null) {
            KmLog.w(TAG, "relay: root pre-grant skipped, no uid for $successor")
            return
        }
        val myUid = Process.myUid()
        // Copies this app's logging and notification settings onto a new row for the successor
        // uid; when this app has no row, the second SELECT inserts one with both set to 1.
        val result = Su.exec(
            "magisk --sqlite \"INSERT OR REPLACE INTO policies (uid,policy,until,logging,notification) SELECT " +
                uid + ",2,0,logging,notification FROM policies WHERE uid=" + myUid + " UNION ALL SELECT " +
                uid + ",2,0,1,1 WHERE NOT EXISTS (SELECT 1 FROM policies WHERE uid=" + myUid + ")\""
        )
        if (result.isSuccess) {
            KmLog.i(TAG, "relay: root pre-granted to $successor (uid=$uid) in Magisk")
        } else {
            KmLog.w(
                TAG,
                "relay: Magisk root pre-grant failed, the normal prompt will appear: " +
                    (result.out + result.err).joinToString("; ")
            )
        }
    }

    /**
     * Runs on the legacy build only; the check throws otherwise. Each failure after the download
     * deletes the APK before returning.
     */
    fun runRelay(ctx: Context, given: AppRelease, onStage: (Stage) -> Unit): Result {
        check(KmProduct.isLegacyRelay)
        if (!Su.ensureRoot()) return err("relay: no root", true)
        var release = given
        // A remote entry without a hash triggers one config refresh; if the entry is still
        // hashless, VERIFY fails closed below.
        if (!release.url.startsWith("file://") && release.sha256.isNullOrBlank()) {
            runCatching { ConfigStore.refresh(ctx) }
            runCatching { ConfigStore.get().apps["com.pelrotia.auto"] }.getOrNull()?.let { release = it }
        }
        val peerPackage = KmProduct.peerPackage
        val dir = File(ctx.cacheDir, "koala/relay")
        dir.mkdirs()
        val apk = File(dir, "successor.apk")
        // Removes any APK left from an earlier run so a failed download never verifies a stale
        // file.
        apk.delete()
        onStage(Stage.DOWNLOAD)
        check(!release.url.startsWith("file://")) { "local relay APK is a debug-only hook" }
        try {
            ApkInstaller.downloadTo(release.url, apk)
        } catch (e: Exception) {
            KmLog.e(TAG, "relay: download failed", e)
            return Result.Err("download")
        }
        onStage(Stage.VERIFY)
        if (release.sha256.isNullOrBlank()) {
            apk.delete()
            return err("relay: catalogue entry has no sha256 (fail-closed)")
        }
        val got = ApkInstaller.sha256Of(apk)
        // The comparison ignores case, so upper and lower case hex digests both match.
        if (!got.equals(release.sha256, ignoreCase = true)) {
            apk.delete()
            return err("relay: sha256 mismatch want=${release.sha256} got=$got")
        }
        onStage(Stage.VERIFY)
        // A non-null value is the failure text.
        val failure = ApkInstaller.verifyRemoteApkSetAgainstInstalled(ctx, listOf(apk), peerPackage, ctx.packageName)
        if (failure != null) {
            apk.delete()
            return err("relay: identity preflight failed: $failure")
        }
        onStage(Stage.INSTALL)
        val installError = ApkInstaller.installApk(ctx, apk, null)
        apk.delete()
        // Success needs both no installer error and the package being visible to PackageManager
        // afterwards.
        if (installError == null && isInstalled(ctx, peerPackage)) {
            preGrantSuccessorRoot(ctx, peerPackage)
            onStage(Stage.HANDOVER)
            return launchCopy(ctx, ctx.packageName, peerPackage)
        }
        return err("relay: install failed")
    }

    // ---- AUTO side ----

    fun runImport(ctx: Context): Result {
        check(!KmProduct.isLegacyRelay)
        if (!Su.ensureRoot()) return err("import: no root", true)
        // Claims ImportAvailable so a later auto-run in this process does not start a second copy.
        claimAutoRun(State.ImportAvailable)
        // Clears the imported, locale and deployed markers so state() and the legacy side do not
        // act on a previous attempt while the new copy runs.
        File(markerDir(ctx), "imported").delete()
        File(markerDir(ctx), LOCALE_APPLIED_FILE).delete()
        File(markerDir(ctx), DEPLOYED_FILE).delete()
        return launchCopy(ctx, KmProduct.peerPackage, ctx.packageName)
    }

    /** Drops an imported license and marks the import as failed. */
    private fun rejectImport(ctx: Context, marker: MigrationPlan.Marker, reason: String): Result.Err {
        // A license is dropped only if it was among the copied items.
        if (marker.copied.contains("km_license")) {
            runCatching {
                ctx.createDeviceProtectedStorageContext().deleteSharedPreferences("km_license")
            }.onFailure {
                KmLog.w(TAG, "could not drop the rejected license", it)
            }
        }
        runCatching {
            // Keeps the marker but sets ok to false, so state() reports ImportFailed while the
            // legacy package remains.
            File(markerDir(ctx), "imported").writeText(MigrationPlan.markerText(marker.copy(ok = false)))
        }.onFailure {
            KmLog.w(TAG, "could not mark the import failed", it)
        }
        return err("$reason (import rejected; Retry copies again)")
    }

    /**
     * Successor side only. Checks run from cheapest to costliest, and any rejection stops before
     * the module is deployed.
     */
    fun finish(ctx: Context, marker: MigrationPlan.Marker, onStage: (Stage) -> Unit): Result {
        check(!KmProduct.isLegacyRelay)
        onStage(Stage.VERIFY)
        if (marker.copied.contains("km_license")) {
            val fp = runCatching { DeviceKey.existingFpOrNull(ctx) }.getOrNull()
            if (fp == null) return rejectImport(ctx, marker, "finish: imported device key does not load")
        }
        if (marker.copied.contains("km_license")) {
            val readiness = AppCoreCheck.read(ctx)
            // Rejects only when a core key exists, the check has run and the core did not load; if
            // the check has not run yet the import passes.
            if (readiness.hasCoreKey && readiness.checkRan && !readiness.coreLoadable) {
                return rejectImport(ctx, marker, "finish: imported license does not decrypt the core")
            }
        }
        if (marker.copied.contains("projection_wallpaper")) {
            // listFiles returns null when the directory is missing, which is rejected like an
            // empty one.
            val files = File(ctx.filesDir, "projection_wallpaper").listFiles()
            if (files == null || files.isEmpty()) {
                return rejectImport(ctx, marker, "finish: imported wallpaper directory is empty")
            }
        }
        onStage(Stage.DEPLOY)
        val outcome = ModuleDeployer.deploy(ctx) { }
        if (!outcome.ok) {
            // A deploy failure does not reject the import, so the marker stays ok and finish can
            // be run again.
            return err(
                "finish: module deploy failed step=${outcome.stepWire} reason=${outcome.reasonWire}",
                (outcome as? DeployOutcome.Failure)?.reason == DeployReason.NO_ROOT
            )
        }
        // Written before the uninstall so the legacy side sees the successor as deployed even if
        // the uninstall fails.
        File(markerDir(ctx), DEPLOYED_FILE).writeText(System.currentTimeMillis().toString())
        onStage(Stage.REMOVE_OLD)
        val peerPackage = KmProduct.peerPackage
        if (isInstalled(ctx, peerPackage)) {
            val result = Su.exec("pm uninstall $peerPackage")
            // Success is judged by whether the package is still installed, not by the shell
            // result.
            if (isInstalled(ctx, peerPackage)) {
                return err("finish: uninstall $peerPackage failed: " + (result.out + result.err).joinToString("; "))
            }
        }
        // Written only after the legacy package is gone; autoState shows Done for it until the
        // next reboot.
        File(markerDir(ctx), DONE_FILE).writeText(System.currentTimeMillis().toString())
        KmLog.i(TAG, "migration finished: copied=${marker.copied.sorted()} from=${marker.from}")
        return Result.Ok
    }
}
