package com.pelrotia.ui.home

import androidx.annotation.StringRes
import com.pelrotia.R
import com.pelrotia.deploy.AaPkgInfo
import com.pelrotia.deploy.RootEnv
import com.pelrotia.telemetry.contract.EnvironmentSnapshot
import com.pelrotia.update.InjectionSync

/** One full health check: the cards, plus the environment snapshot when it could be built. */
data class HealthReport(
    val cards: List<CheckCard>,
    val envSnapshot: EnvironmentSnapshot?,
)

/** Flattens the probes of one health check into the telemetry snapshot. */
fun buildEnvironmentSnapshot(
    root: RootEnv.RootManager,
    zygisk: RootEnv.Zygisk,
    runtimeModuleId: String?,
    runtimeModuleVersion: String?,
    osVer: String,
    sdk: Int,
    manufacturer: String,
    model: String,
    rom: String,
    aa: AaPkgInfo?,
    gmsPresent: Boolean,
    gmsVersion: String?,
    launcherPackage: String?,
    launcherVersionName: String?,
    launcherVersionCode: Long?,
    sync: InjectionSync,
    coreKeyPresent: Boolean,
    coreLoadable: Boolean?,
    coreCachedVersion: String?,
    mirrorState: String,
    accountActionRequired: Boolean,
): EnvironmentSnapshot = EnvironmentSnapshot(
    rootManager = root.name.lowercase(),
    // The root manager's own version is not probed.
    rootVersion = null,
    zygiskState = zygisk.name.lowercase(),
    runtimeId = runtimeModuleId,
    runtimeVersion = runtimeModuleVersion,
    androidRelease = osVer,
    sdk = sdk,
    manufacturer = manufacturer,
    model = model,
    rom = rom,
    aaVersionName = aa?.versionName,
    aaVersionCode = aa?.versionCode,
    gmsPresent = gmsPresent,
    gmsVersion = gmsVersion,
    launcherPackage = launcherPackage,
    launcherVersionName = launcherVersionName,
    launcherVersionCode = launcherVersionCode,
    moduleDeployed = sync.deployed,
    moduleInjected = sync.injected,
    moduleVersion = null,
    moduleFpCurrent = sync.currentModuleFp,
    moduleFpDeployed = sync.deployedModuleFp,
    moduleFpRunning = sync.runningModuleFp,
    injectFpCurrent = sync.currentInjectFp,
    injectFpRunning = sync.runningInjectFp,
    coreKeyPresent = coreKeyPresent,
    coreLoadable = coreLoadable,
    coreCachedVersion = coreCachedVersion,
    mirrorState = mirrorState,
    accountActionRequired = accountActionRequired,
)

/** Mirror states in which the engine runs, so the projection settings can be edited. */
private val mirrorUsableStates = setOf(
    MirrorState.ACTIVE,
    MirrorState.NEEDS_REDEPLOY,
    MirrorState.NEEDS_REBOOT,
    MirrorState.NEEDS_REBOOT_CORE,
    MirrorState.GEARHEAD_HALF_MISSING,
    // A missing core is an account matter; the gate reports it from the core-key flag.
    MirrorState.CORE_NOT_READY,
)

/**
 * Why the Mirror tab is locked by the environment, or null when it is not. Setup comes first, then
 * a missing Android Auto, then missing Google Play services.
 */
@StringRes
fun mirrorLockReasonForCards(cards: List<CheckCard>): Int? {
    fun card(id: CheckId) = cards.firstOrNull { it.id == id }
    val mirror = card(CheckId.MIRROR)
    if (mirror?.mirrorState == null || mirror.mirrorState !in mirrorUsableStates) {
        return R.string.mirror_locked_setup
    }
    if (card(CheckId.ANDROID_AUTO)?.status == CheckStatus.ACTION) return R.string.mirror_locked_aa
    val gms = card(CheckId.GMS)?.status
    if (gms != null && gms != CheckStatus.OK && gms != CheckStatus.CHECKING) return R.string.mirror_locked_gms
    return null
}

/** The mirror card asks for the account because no core key is present. */
fun coreKeyMissingForCards(cards: List<CheckCard>): Boolean =
    cards.firstOrNull { it.id == CheckId.MIRROR }?.accountActionRequired == true

/** Root actions can only work after the app restarts: a manager is installed but no grant yet. */
fun List<CheckCard>.rootActionsNeedAppRestart(): Boolean {
    val mirror = firstOrNull { it.id == CheckId.MIRROR } ?: return false
    return mirror.mirrorState == MirrorState.NO_ROOT &&
        shouldOfferRestart(MirrorState.NO_ROOT, mirror.rootKind)
}

/** After an app update, a reboot is asked for only while the mirror waits for one. */
fun shouldPromptRebootAfterUpdate(justUpdated: Boolean, mirrorState: MirrorState): Boolean =
    justUpdated && when (mirrorState) {
        MirrorState.NEEDS_REBOOT,
        MirrorState.NEEDS_REBOOT_CORE,
        MirrorState.REBOOT_PENDING -> true
        else -> false
    }
