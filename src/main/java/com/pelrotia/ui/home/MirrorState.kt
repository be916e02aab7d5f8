package com.pelrotia.ui.home

import com.pelrotia.deploy.GearheadHalf
import com.pelrotia.deploy.RootEnv

/** Conclusion of the mirror card; [decideMirrorState] picks exactly one. */
enum class MirrorState {
    NO_ROOT,
    AUTO_DISABLED,
    NOT_DEPLOYED,
    NEEDS_REDEPLOY,
    NEEDS_REBOOT,
    NEEDS_REBOOT_CORE,
    CORE_NOT_READY,
    ACTIVE,
    SWITCHED_OFF,
    REBOOT_PENDING,
    INJECT_FAILED,
    GEARHEAD_HALF_MISSING,
}

/**
 * Everything the mirror card is decided from, read once per health check. [root] is what the
 * environment probe found; [effectiveRoot] falls back to the manager detected by package.
 */
data class MirrorFacts(
    val root: RootEnv.RootManager,
    val autoDisabled: Boolean,
    val deployed: Boolean,
    val injected: Boolean,
    val needRedeploy: Boolean,
    val needReboot: Boolean,
    val moduleActive: Boolean,
    val effectiveRoot: RootEnv.RootManager,
    val hasCoreKey: Boolean,
    val coreReady: Boolean,
    val provisionedAfterBoot: Boolean,
    val gearheadHalf: GearheadHalf,
    val switchedOff: Boolean,
    val runtimeOff: Boolean,
)

/**
 * One ordered decision: the first failing precondition wins. Root, then the module on disk, then
 * the reboot family, then the core, then what the running injection reports.
 */
fun decideMirrorState(facts: MirrorFacts): MirrorState = when {
    facts.root == RootEnv.RootManager.NONE -> MirrorState.NO_ROOT
    facts.autoDisabled -> MirrorState.AUTO_DISABLED
    !facts.deployed -> MirrorState.NOT_DEPLOYED
    facts.needRedeploy -> MirrorState.NEEDS_REDEPLOY
    // A module switched off in the manager, or a runtime that is off, keeps the injection away.
    !facts.injected && (facts.switchedOff || facts.runtimeOff) -> MirrorState.SWITCHED_OFF
    // The running injection is older than the deployed one.
    facts.needReboot -> MirrorState.NEEDS_REBOOT
    // The core arrived after this boot; the running processes have not loaded it yet.
    facts.hasCoreKey && facts.provisionedAfterBoot -> MirrorState.NEEDS_REBOOT_CORE
    // Deployed, but the manager has not loaded the module yet.
    !facts.moduleActive && !facts.injected -> MirrorState.REBOOT_PENDING
    !facts.coreReady -> MirrorState.CORE_NOT_READY
    !facts.injected -> MirrorState.INJECT_FAILED
    facts.gearheadHalf == GearheadHalf.MISSING -> MirrorState.GEARHEAD_HALF_MISSING
    else -> MirrorState.ACTIVE
}

/** A core key is needed; a load check that ran must also have found the core loadable. */
fun coreReadyForMirror(hasCoreKey: Boolean, checkRan: Boolean, coreLoadable: Boolean): Boolean =
    hasCoreKey && (!checkRan || coreLoadable)

/** Restarting the app only helps when root is missing but a root manager is installed. */
fun shouldOfferRestart(state: MirrorState, rootKind: RootEnv.RootManager?): Boolean =
    state == MirrorState.NO_ROOT && rootKind != null && rootKind != RootEnv.RootManager.NONE

/** The Zygisk runtime the mirror engine runs on. */
data class MirrorRuntimeFacts(
    val root: RootEnv.RootManager,
    val zygisk: RootEnv.Zygisk,
    val runtimeModuleId: String?,
    val runtimeModuleVersion: String?,
)

enum class MirrorRuntimeSupport {
    RECOMMENDED,
    COMPATIBLE,
    UNKNOWN,
    ;

    /** Only a compatible (not recommended) runtime gets a badge on the card. */
    val showsCompatibleBadge: Boolean get() = this == COMPATIBLE
}

/**
 * Magisk's built-in Zygisk and the first candidate runtime module are recommended; any other
 * working runtime module is compatible. Without root or a running runtime nothing is known.
 */
fun classifyMirrorRuntime(facts: MirrorRuntimeFacts): MirrorRuntimeSupport = when {
    facts.root == RootEnv.RootManager.NONE || facts.zygisk != RootEnv.Zygisk.READY ->
        MirrorRuntimeSupport.UNKNOWN
    facts.runtimeModuleId == null ->
        if (facts.root == RootEnv.RootManager.MAGISK) MirrorRuntimeSupport.RECOMMENDED
        else MirrorRuntimeSupport.UNKNOWN
    facts.runtimeModuleId == RootEnv.ZYGISK_MODULES.firstOrNull() -> MirrorRuntimeSupport.RECOMMENDED
    else -> MirrorRuntimeSupport.COMPATIBLE
}
