/*
 * Table tests of the pure decisions about mirror state. decideMirrorState is checked against a
 * healthy baseline with one or two facts broken per case. Where two facts break, the expected
 * state shows which fact the function checks first. The second test covers core readiness, when a
 * restart is offered, and when a reboot prompt follows an update.
 */
package com.pelrotia.ui.home

import com.pelrotia.deploy.GearheadHalf
import com.pelrotia.deploy.RootEnv.RootManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MirrorStateTest {
    /** A healthy, running engine; each case below breaks one fact. */
    private val active = MirrorFacts(
        RootManager.MAGISK, false, true, true, false, false, true, RootManager.MAGISK,
        true, true, false, GearheadHalf.SEEN, false, false,
    )

    @Test
    fun decideMirrorStateTakesTheFirstFailingFact() {
        // Each pair breaks a higher-ranked fact together with a lower one. For example, root NONE
        // with autoDisabled gives NO_ROOT, and injected=false with switchedOff gives SWITCHED_OFF
        // rather than INJECT_FAILED. An UNKNOWN gearhead half still yields ACTIVE; only MISSING
        // fails.
        val cases = listOf(
            active to MirrorState.ACTIVE,
            active.copy(root = RootManager.NONE, autoDisabled = true) to MirrorState.NO_ROOT,
            active.copy(autoDisabled = true, deployed = false) to MirrorState.AUTO_DISABLED,
            active.copy(deployed = false, needRedeploy = true) to MirrorState.NOT_DEPLOYED,
            active.copy(needRedeploy = true, needReboot = true) to MirrorState.NEEDS_REDEPLOY,
            active.copy(injected = false, switchedOff = true) to MirrorState.SWITCHED_OFF,
            active.copy(injected = false, runtimeOff = true) to MirrorState.SWITCHED_OFF,
            active.copy(needReboot = true, coreReady = false) to MirrorState.NEEDS_REBOOT,
            active.copy(provisionedAfterBoot = true) to MirrorState.NEEDS_REBOOT_CORE,
            active.copy(moduleActive = false, injected = false) to MirrorState.REBOOT_PENDING,
            active.copy(coreReady = false, hasCoreKey = false) to MirrorState.CORE_NOT_READY,
            active.copy(injected = false) to MirrorState.INJECT_FAILED,
            active.copy(gearheadHalf = GearheadHalf.MISSING) to MirrorState.GEARHEAD_HALF_MISSING,
            active.copy(gearheadHalf = GearheadHalf.UNKNOWN) to MirrorState.ACTIVE,
        )
        // The facts' toString is the failure message, so a failing case names the facts that
        // produced it.
        for ((facts, expected) in cases) assertEquals(facts.toString(), expected, decideMirrorState(facts))
    }

    @Test
    fun coreReadinessRestartOfferAndRebootPrompt() {
        // With the key present and no check run yet, the core counts as ready. Once the check has
        // run, coreLoadable decides. Without the key the core is not ready, even when it is
        // loadable.
        assertTrue(coreReadyForMirror(hasCoreKey = true, checkRan = false, coreLoadable = false))
        assertFalse(coreReadyForMirror(hasCoreKey = true, checkRan = true, coreLoadable = false))
        assertFalse(coreReadyForMirror(hasCoreKey = false, checkRan = true, coreLoadable = true))

        // A restart is offered for NO_ROOT only when a root manager such as KernelSU is found, and
        // not for NOT_DEPLOYED.
        assertTrue(shouldOfferRestart(MirrorState.NO_ROOT, RootManager.KERNELSU))
        assertFalse(shouldOfferRestart(MirrorState.NO_ROOT, RootManager.NONE))
        assertFalse(shouldOfferRestart(MirrorState.NOT_DEPLOYED, RootManager.MAGISK))

        // The reboot prompt needs both the updated flag and a state that waits on a reboot. ACTIVE
        // never prompts.
        assertTrue(shouldPromptRebootAfterUpdate(true, MirrorState.REBOOT_PENDING))
        assertFalse(shouldPromptRebootAfterUpdate(false, MirrorState.NEEDS_REBOOT))
        assertFalse(shouldPromptRebootAfterUpdate(true, MirrorState.ACTIVE))
    }
}
