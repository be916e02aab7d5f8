/*
 * Builds the home screen's health-check cards from read-only probes of the Android version, Google
 * Play services, Android Auto and the root-injection mirror. Each card carries a status,
 * user-facing text, an optional action label and a diagnostic string. quickCards returns the three
 * cheap cards without the Android Auto certificate scan for a fast first paint, and
 * androidAutoCardScanned later rebuilds that one card with the scan. runReport runs the root
 * environment check, the injection sync and the core readiness read in that order, reuses their
 * results for the mirror card and the environment snapshot, then logs timings and per-card lines
 * and emits telemetry. Every public entry point runs its work on Dispatchers.Default.
 */
package com.pelrotia.ui.home

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.SystemClock
import com.pelrotia.R
import com.pelrotia.config.CompatMatrix
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.AaCertInfo
import com.pelrotia.deploy.AaCertState
import com.pelrotia.deploy.AaExclusionProbe
import com.pelrotia.deploy.AaInfo
import com.pelrotia.deploy.GearheadHalfEvidence
import com.pelrotia.deploy.ModuleStatus
import com.pelrotia.deploy.RootEnv
import com.pelrotia.engine.AppCoreCheck
import com.pelrotia.license.DeviceProfile
import com.pelrotia.license.PrefsLicenseStore
import com.pelrotia.telemetry.Telemetry
import com.pelrotia.telemetry.contract.EnvironmentSnapshot
import com.pelrotia.telemetry.contract.ProductEvent
import com.pelrotia.telemetry.contract.ProductTelemetry
import com.pelrotia.update.InjectionSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The object keeps no mutable fields; each call rebuilds its cards from the probes it calls, so
 * entry points can be invoked repeatedly.
 */
object CheckEngine {
    private const val TAG = "KM_CheckEngine"

    /** Android Auto card: installed version, its compatibility level and the signing-cert verdict.
     *  The cert verdict is only scanned when [scanAaCert] is set; while no verdict is available a
     *  CHECKING placeholder card is returned, and [androidAutoCardScanned] fills it in afterwards. */
    private fun androidAutoCard(ctx: Context, scanAaCert: Boolean): CheckCard {
        val id = CheckId.ANDROID_AUTO
        val ownerTitle = ctx.getString(checkTitleRes(id))
        val aaVer = AaInfo.androidAutoVersion(ctx)
        // Major.minor of the installed version, e.g. "12.3" from "12.3.45".
        val installedMajorMinor = aaVer?.split(".")?.take(2)?.joinToString(".") ?: ""
        // When the matrix has no install target, orEmpty yields an empty string, and the action
        // text is formatted with it rather than failing.
        val installTarget = CompatMatrix.installTargetMajor().orEmpty()
        val level = AaInfo.androidAutoLevel(ctx)
        // For ABSENT, cert stays null and no early return happens. For any other level, a null
        // verdict leaves the whole function through the elvis return with a CHECKING card. That
        // happens when scanAaCert is false and no verdict is available yet.
        val cert = if (level == CompatMatrix.Level.ABSENT) null
            else AaCertInfo.verdictOrNull(ctx, scanIfMissing = scanAaCert)
                ?: return CheckCard(id, ownerTitle, ctx.getString(R.string.status_checking),
                    "version=${aaVer ?: "none"} level=$level cert=pending", CheckStatus.CHECKING)
        // The diagnostic shows "none" for each missing piece, e.g. "version=none level=ABSENT
        // cert=none lastVerified=none".
        val diag = "version=${aaVer ?: "none"} level=$level " +
            "cert=${cert?.state ?: "none"} lastVerified=${CompatMatrix.LAST_VERIFIED ?: "none"}"
        // An expired certificate dominates every non-absent app-version verdict. Absent remains absent.
        if (cert?.state == AaCertState.EXPIRED) {
            return CheckCard(id, ownerTitle, ctx.getString(R.string.aa_cert_expired, installedMajorMinor),
                diag, CheckStatus.WARNING,
                ctx.getString(R.string.action_align_latest, installTarget), aaCert = cert)
        }
        // OK gives an OK card and ABSENT gives an ACTION card with an install action and no cert.
        // Every other level gives a WARNING card with the align action and keeps the cert.
        return when (level) {
            CompatMatrix.Level.OK -> {
                val lastVerified = CompatMatrix.LAST_VERIFIED
                // With a known verification value, the maintained wording also shows it; otherwise
                // the shorter OK text is used.
                val summary = if (lastVerified != null) {
                    ctx.getString(R.string.aa_ok_maintained, installedMajorMinor, lastVerified)
                } else ctx.getString(R.string.aa_ok, installedMajorMinor)
                CheckCard(id, ownerTitle, summary, diag, CheckStatus.OK, aaCert = cert)
            }
            CompatMatrix.Level.ABSENT ->
                CheckCard(id, ownerTitle, ctx.getString(R.string.aa_absent), diag, CheckStatus.ACTION,
                    ctx.getString(R.string.action_install_latest, installTarget))
            else -> CheckCard(id, ownerTitle, ctx.getString(R.string.aa_warn, installedMajorMinor), diag,
                CheckStatus.WARNING, ctx.getString(R.string.action_align_latest, installTarget),
                aaCert = cert)
        }
    }

    /**
     * Maps CompatMatrix.androidLevel(SDK_INT) to a card. WARN and every level other than OK both
     * produce WARNING status and differ only in text (android_warn versus android_block), so this
     * card never reaches ACTION.
     */
    private fun androidCard(ctx: Context): CheckCard {
        val id = CheckId.ANDROID_VERSION
        val ownerTitle = ctx.getString(checkTitleRes(id))
        val rel = Build.VERSION.RELEASE
        val sdk = Build.VERSION.SDK_INT
        val level = CompatMatrix.androidLevel(sdk)
        val diag = "sdk=$sdk release=$rel level=$level"
        return when (level) {
            CompatMatrix.Level.OK -> CheckCard(id, ownerTitle,
                ctx.getString(R.string.android_ok, rel), diag, CheckStatus.OK)
            CompatMatrix.Level.WARN -> CheckCard(id, ownerTitle,
                ctx.getString(R.string.android_warn, rel), diag, CheckStatus.WARNING)
            else -> CheckCard(id, ownerTitle,
                ctx.getString(R.string.android_block, rel), diag, CheckStatus.WARNING)
        }
    }

    /** Short label of an exclusion verdict for the diagnostic line. */
    private fun exclusionLabel(v: AaExclusionProbe.Verdict): String = when (v) {
        is AaExclusionProbe.Verdict.Excluded -> v.reason.name
        is AaExclusionProbe.Verdict.PartlyExcluded -> "PARTLY"
        is AaExclusionProbe.Verdict.NotExcluded -> "NONE"
        is AaExclusionProbe.Verdict.Unknown -> "UNKNOWN"
    }

    /** Detail text for GEARHEAD_HALF_MISSING, specific to the exclusion mechanism when one is known. */
    private fun gearheadMissingDetailRes(exclusion: AaExclusionProbe.Verdict?): Int = when (exclusion) {
        is AaExclusionProbe.Verdict.Excluded -> when (exclusion.reason) {
            // Each exclusion reason has its own wording. The inner when has no else branch, so
            // adding a Reason value requires a string mapping here before the code compiles.
            AaExclusionProbe.Reason.MAGISK_DENYLIST -> R.string.module_gearhead_missing_magisk_denylist
            AaExclusionProbe.Reason.ZYGISK_NEXT_DENYLIST -> R.string.module_gearhead_missing_zygisk_next_denylist
            AaExclusionProbe.Reason.ZYGISK_NEXT_KSU_UMOUNT -> R.string.module_gearhead_missing_zygisk_next_ksu
            AaExclusionProbe.Reason.ZYGISK_NEXT_APATCH_EXCLUDE -> R.string.module_gearhead_missing_zygisk_next_apatch
        }
        is AaExclusionProbe.Verdict.NotExcluded -> R.string.module_gearhead_missing_not_excluded
        is AaExclusionProbe.Verdict.PartlyExcluded, is AaExclusionProbe.Verdict.Unknown, null ->
            R.string.module_gearhead_missing
    }

    /** GMS: presence of Google Play services. */
    private fun gmsCard(ctx: Context): CheckCard {
        val id = CheckId.GMS
        val ownerTitle = ctx.getString(checkTitleRes(id))
        // Any exception from the lookup, not only a missing package, is treated as Play services
        // being absent.
        val present = try {
            ctx.packageManager.getPackageInfo("com.google.android.gms", 0); true
        } catch (e: Exception) {
            false
        }
        return if (present) CheckCard(id, ownerTitle,
            ctx.getString(R.string.gms_ok), "present=true", CheckStatus.OK)
        else CheckCard(id, ownerTitle,
            ctx.getString(R.string.gms_absent), "present=false", CheckStatus.WARNING)
    }

    /** The root-injection mirror card. The displayed conclusion comes from [decideMirrorState]. */
    private fun mirrorCard(
        ctx: Context,
        env: RootEnv.EnvReport,
        sync: InjectionSync,
        cc: AppCoreCheck.Readiness,
    ): CheckCard {
        val ownerTitle = ctx.getString(checkTitleRes(CheckId.MIRROR))
        // When the environment report says NONE, the root manager is detected by installed package
        // instead. That result drives the restart offer and rootKind, while MirrorFacts still
        // receives the raw env.root as its first value.
        val effectiveRoot = if (env.root != RootEnv.RootManager.NONE) env.root
            else RootEnv.detectManagerByPackage(ctx)
        val half = GearheadHalfEvidence.judge(ctx)
        // Arguments are positional, so their order must match MirrorFacts' parameters. The
        // switched-off value is true only when nothing is injected and the module reports itself
        // switched off.
        val facts = MirrorFacts(
            env.root,
            ModuleStatus.isAutoDisabled(),
            sync.deployed,
            sync.injected,
            sync.needRedeploy,
            sync.needReboot,
            ModuleStatus.isModuleActive(ctx),
            effectiveRoot,
            cc.hasCoreKey,
            coreReadyForMirror(cc.hasCoreKey, cc.checkRan, cc.coreLoadable),
            cc.provisionedAfterBoot,
            half,
            !sync.injected && ModuleStatus.isSwitchedOff(),
            runtimeOffFixableByDeploy(env),
        )
        val classification = decideMirrorState(facts)
        // The exclusion probe runs only for GEARHEAD_HALF_MISSING. If it throws, the failure is
        // logged and null falls back to the generic missing text in gearheadMissingDetailRes.
        val exclusion = if (classification == MirrorState.GEARHEAD_HALF_MISSING) {
            runCatching { AaExclusionProbe.verdict(env.root) }
                .onFailure { e -> KmLog.w(TAG, "Android Auto exclusion probe failed; the card keeps its conditional advice", e) }
                .getOrNull()
        } else null
        // Because && short-circuits, the Magisk unloaded-marker probe is only called for
        // INJECT_FAILED under Magisk. A thrown probe counts as false, so the default failure copy
        // is kept.
        val magiskUnloaded = classification == MirrorState.INJECT_FAILED &&
            env.root == RootEnv.RootManager.MAGISK &&
            runCatching { ModuleStatus.isUnloadedByMagisk() }
                .onFailure { e -> KmLog.w(TAG, "Magisk unloaded-marker probe failed; the card keeps its default copy", e) }
                .getOrDefault(false)
        // Runtime classification shown as a badge; it does not feed [decideMirrorState].
        val runtime = classifyMirrorRuntime(MirrorRuntimeFacts(
            env.root,
            env.zygisk,
            env.runtimeModuleId,
            env.runtimeModuleVersion,
        ))
        // These are declared without values, so each branch of the when below must assign status,
        // detailRes and actionRes exactly once.
        val status: CheckStatus
        val detailRes: Int?
        val actionRes: Int?
        when (classification) {
            // NO_ROOT leaves detailRes null because its detail text is env.summary. The restart
            // action replaces retry when shouldOfferRestart accepts the effective root.
            MirrorState.NO_ROOT -> {
                status = CheckStatus.ACTION
                actionRes = if (shouldOfferRestart(classification, effectiveRoot)) R.string.action_restart_apply
                    else R.string.action_retry
                detailRes = null
            }
            MirrorState.AUTO_DISABLED -> {
                status = CheckStatus.WARNING
                detailRes = R.string.module_auto_disabled
                actionRes = R.string.action_deploy
            }
            MirrorState.NOT_DEPLOYED -> {
                status = CheckStatus.ACTION
                detailRes = R.string.module_not_deployed
                actionRes = R.string.action_deploy
            }
            MirrorState.NEEDS_REDEPLOY -> {
                status = CheckStatus.ACTION
                detailRes = R.string.module_stale_redeploy
                actionRes = R.string.action_deploy
            }
            MirrorState.NEEDS_REBOOT -> {
                status = CheckStatus.WARNING
                detailRes = R.string.module_needs_reboot
                actionRes = R.string.action_reboot
            }
            MirrorState.NEEDS_REBOOT_CORE -> {
                status = CheckStatus.WARNING
                detailRes = R.string.module_needs_reboot_core
                actionRes = R.string.action_reboot
            }
            // The action label here is the account navigation string, pointing the user to the
            // account screen rather than to a deploy or reboot step.
            MirrorState.CORE_NOT_READY -> {
                status = CheckStatus.WARNING
                detailRes = R.string.module_core_not_ready
                actionRes = R.string.nav_account
            }
            MirrorState.ACTIVE -> {
                status = CheckStatus.OK
                detailRes = R.string.module_active
                actionRes = null
            }
            // The detail wording depends on whether the runtime is off and on the Zygisk state;
            // see switchedOffDetailRes.
            MirrorState.SWITCHED_OFF -> {
                status = CheckStatus.WARNING
                detailRes = switchedOffDetailRes(facts.runtimeOff, env.zygisk)
                actionRes = R.string.action_deploy
            }
            MirrorState.REBOOT_PENDING -> {
                status = CheckStatus.WARNING
                detailRes = R.string.module_reboot
                actionRes = R.string.action_reboot
            }
            MirrorState.INJECT_FAILED -> {
                status = CheckStatus.WARNING
                // The wording depends on the root manager and on whether Magisk marked the module
                // unloaded.
                detailRes = ModuleStatus.injectFailedMsgRes(env.root, magiskUnloaded)
                actionRes = R.string.action_retry
            }
            MirrorState.GEARHEAD_HALF_MISSING -> {
                status = CheckStatus.WARNING
                detailRes = gearheadMissingDetailRes(exclusion)
                actionRes = R.string.action_retry
            }
        }
        // The !! holds because every branch except NO_ROOT assigns a non-null detailRes, and
        // NO_ROOT is handled by the left side.
        val detail = if (classification == MirrorState.NO_ROOT) env.summary else ctx.getString(detailRes!!)
        // Exclusion and the Magisk marker are appended only when present, e.g. "... gearhead=X
        // exclusion=PARTLY magiskUnloaded=true".
        val diagnostic = "state=$classification runtime=$runtime root=${env.root} " +
            "zygisk=${env.zygisk} coreKey=${cc.hasCoreKey} gearhead=$half" +
            (exclusion?.let { " exclusion=${exclusionLabel(it)}" } ?: "") +
            (if (magiskUnloaded) " magiskUnloaded=true" else "")
        // The badge appears only when the runtime classification asks for it.
        // accountActionRequired follows a missing core key whatever the mirror state is.
        return CheckCard(CheckId.MIRROR, ownerTitle, detail, diagnostic, status,
            actionRes?.let { ctx.getString(it) },
            badgeLabel = if (runtime.showsCompatibleBadge)
                ctx.getString(R.string.mirror_runtime_badge_compatible) else null,
            rootKind = effectiveRoot,
            mirrorState = classification,
            mirrorRuntimeSupport = runtime,
            accountActionRequired = !cc.hasCoreKey,
            gearheadHalf = half)
    }

    /**
     * Any exception during the lookup yields null, so callers treat lookup failures as "not
     * installed".
     */
    private fun pkgInfoOrNull(ctx: Context, pkg: String): PackageInfo? = try {
        ctx.packageManager.getPackageInfo(pkg, 0)
    } catch (e: Exception) {
        null
    }

    /** Cheap read-only cards, shared by the first paint and by the full report. */
    private fun quickCardsOf(ctx: Context, scanAaCert: Boolean): List<CheckCard> = listOf(
        androidCard(ctx),
        gmsCard(ctx),
        androidAutoCard(ctx, scanAaCert),
    )

    /** Environment snapshot built from the report's cards and the probes already run for it. */
    private fun snapshotOf(
        ctx: Context,
        cards: List<CheckCard>,
        env: RootEnv.EnvReport,
        sync: InjectionSync,
        cc: AppCoreCheck.Readiness,
        launcherPi: PackageInfo?,
    ): EnvironmentSnapshot {
        // If no mirror card is in the list, the snapshot records "UNKNOWN" as the state and false
        // for account action.
        val mirror = cards.find { it.id == CheckId.MIRROR }
        val profile = DeviceProfile.current()
        val gms = pkgInfoOrNull(ctx, "com.google.android.gms")
        // Core loadability is passed only when the core check actually ran; otherwise it is null,
        // so "not checked" is distinct from "not loadable". A failed license-store read likewise
        // gives a null core version.
        return buildEnvironmentSnapshot(
            env.root,
            env.zygisk,
            env.runtimeModuleId,
            env.runtimeModuleVersion,
            profile.osVer,
            profile.sdk,
            profile.manufacturer,
            profile.model,
            profile.rom,
            AaInfo.androidAutoInfo(ctx),
            gms != null,
            gms?.versionName,
            launcherPi?.packageName,
            launcherPi?.versionName,
            launcherPi?.longVersionCode,
            sync,
            cc.hasCoreKey,
            if (cc.checkRan) cc.coreLoadable else null,
            runCatching { PrefsLicenseStore(ctx).loadCoreDelivery()?.corePtr?.version }.getOrNull(),
            mirror?.mirrorState?.name ?: "UNKNOWN",
            mirror?.accountActionRequired ?: false,
        )
    }

    /** Android Auto card including the signing-cert scan. */
    suspend fun androidAutoCardScanned(ctx: Context): CheckCard =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            // Same card as the quick pass, but the certificate verdict is scanned if missing, so
            // the result no longer falls back to CHECKING for lack of a verdict.
            androidAutoCard(ctx, scanAaCert = true)
        }

    /** Quick cards at the first scan — cert deferred (filled by [androidAutoCardScanned]). */
    suspend fun quickCards(ctx: Context): List<CheckCard> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            // Passes scanAaCert=false, so the Android Auto card may come back as CHECKING until
            // androidAutoCardScanned replaces it.
            quickCardsOf(ctx, scanAaCert = false)
        }

    /**
     * Returns only the cards and drops the environment snapshot.
     */
    suspend fun runAll(ctx: Context): List<CheckCard> = runReport(ctx).cards

    /** Full read-only check: environment, injection sync and core readiness, then all cards. */
    suspend fun runReport(ctx: Context): HealthReport = withContext(Dispatchers.Default) {
        // Elapsed-realtime stamps between the three probes feed the timing log line, e.g. t1 - t0
        // is the environment check's duration in milliseconds.
        val t0 = SystemClock.elapsedRealtime()
        val env = RootEnv.checkEnv(ctx)
        val t1 = SystemClock.elapsedRealtime()
        val sync = ModuleStatus.injectionSync(ctx)
        val t2 = SystemClock.elapsedRealtime()
        val readiness = AppCoreCheck.read(ctx)
        val t3 = SystemClock.elapsedRealtime()
        val launcher = pkgInfoOrNull(ctx, "com.pelrotia.launcher")
        // Card order is Android version, GMS, Android Auto, mirror. The Android Auto card here
        // also skips the certificate scan, so it shows CHECKING whenever no verdict is available
        // without scanning.
        val cards = quickCardsOf(ctx, scanAaCert = false) + mirrorCard(ctx, env, sync, readiness)
        KmLog.i(TAG, "health report timings: env=${t1 - t0}ms sync=${t2 - t1}ms " +
            "core=${t3 - t2}ms cards=${SystemClock.elapsedRealtime() - t3}ms")
        // One diagnostic line per card, in list order.
        for (card in cards) KmLog.i(TAG, "check ${card.id}=${card.status} :: ${card.diagnostic}")
        // One normalized self-check summary event.
        Telemetry.event("health_check", mapOf(
            "root" to env.root.name.lowercase(),
            "zygisk" to env.zygisk.name.lowercase(),
            "sdk" to Build.VERSION.SDK_INT,
            "aa_ver" to (AaInfo.androidAutoVersion(ctx) ?: "none"),
            "gms" to (statusOf(cards, CheckId.GMS) == CheckStatus.OK),
            "launcher" to (launcher != null),
            "mirror" to (statusOf(cards, CheckId.MIRROR) ?: CheckStatus.CHECKING).name.lowercase(),
        ))
        Telemetry.setUserProp("root_type", env.root.name.lowercase())
        // Best-effort: a snapshot failure never affects the health report.
        val envSnapshot = runCatching {
            snapshotOf(ctx, cards, env, sync, readiness, launcher)
        }.onFailure { e ->
            KmLog.w(TAG, "environment snapshot skipped (health check unaffected)", e)
        }.getOrNull()
        // Recording is attempted only with a snapshot, and any failure from tryRecord is discarded
        // by runCatching.
        if (envSnapshot != null) {
            runCatching { ProductTelemetry.tryRecord(ProductEvent.HealthSnapshotCompleted(envSnapshot)) }
        }
        HealthReport(cards, envSnapshot)
    }

    /**
     * Returns the first card with the id, or null when none matches.
     */
    private fun statusOf(cards: List<CheckCard>, id: CheckId): CheckStatus? =
        cards.firstOrNull { it.id == id }?.status

    /** A switched-off runtime is fixable by deploying only when the environment can deploy and
     *  Zygisk is either Magisk-off or absent. */
    internal fun runtimeOffFixableByDeploy(env: RootEnv.EnvReport): Boolean = env.canDeploy && (
        env.zygisk == RootEnv.Zygisk.MAGISK_OFF || env.zygisk == RootEnv.Zygisk.ABSENT
    )

    /** Which SWITCHED_OFF detail to show: the Magisk-Zygisk wording only when the runtime is off
     *  and Zygisk is Magisk-off. */
    internal fun switchedOffDetailRes(runtimeOff: Boolean, zygisk: RootEnv.Zygisk): Int = when {
        // The Magisk-off test must come first because the plain runtimeOff branch would also match
        // it. For example, runtimeOff=true with MAGISK_OFF gives the Magisk-Zygisk text,
        // runtimeOff=true with another state gives the runtime text, and runtimeOff=false always
        // gives the module text.
        runtimeOff && zygisk == RootEnv.Zygisk.MAGISK_OFF -> R.string.module_switched_off_magisk_zygisk
        runtimeOff -> R.string.module_switched_off_runtime
        else -> R.string.module_switched_off_module
    }

}
