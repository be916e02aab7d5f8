/*
 * Builds the detail screen for the mirror check card, turning one MirrorState into a headline, a
 * row of action buttons and a body. Three separate `when` blocks read the same state, so a new
 * state has to be placed in each of them. The headline mapping and hasPendingPrimaryAction are
 * `when` expressions with no `else`, so they must name every state. Button clicks go to
 * HomeViewModel or to the onOpenAccount callback, and the body only renders text and steps.
 */
package com.pelrotia.ui.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelrotia.R
import com.pelrotia.deploy.GearheadHalf
import com.pelrotia.ui.theme.KmTheme

@Composable
fun MirrorEngineDetail(
    card: CheckCard,
    model: HomeViewModel,
    onOpenAccount: () -> Unit,
) {
    // A card that has no mirror state yet is shown as not deployed, so every branch below works
    // with a concrete state.
    val state = card.mirrorState ?: MirrorState.NOT_DEPLOYED
    val compatibleRuntime = card.mirrorRuntimeSupport == MirrorRuntimeSupport.COMPATIBLE
    // Several states share one headline. All three reboot states map to the reboot verdict, and
    // five failure-like states map to the inject-failed verdict, so those states differ only in
    // their buttons and body.
    val verdictId = when (state) {
        MirrorState.ACTIVE ->
            R.string.detail_module_verdict_active
        MirrorState.REBOOT_PENDING, MirrorState.NEEDS_REBOOT, MirrorState.NEEDS_REBOOT_CORE ->
            R.string.detail_module_verdict_reboot
        MirrorState.INJECT_FAILED, MirrorState.AUTO_DISABLED,
        MirrorState.CORE_NOT_READY, MirrorState.GEARHEAD_HALF_MISSING,
        MirrorState.SWITCHED_OFF -> R.string.mirror_verdict_inject_failed
        MirrorState.NO_ROOT ->
            R.string.detail_rz_verdict_noroot
        MirrorState.NOT_DEPLOYED, MirrorState.NEEDS_REDEPLOY ->
            R.string.mirror_verdict_setup
    }
    val tone = mirrorTone(state)
    DetailScaffold(
        tone = tone,
        statusHeadline = stringResource(verdictId),
        actions = {
            when (state) {
                // Each reboot state offers a reboot, which passes the fixed reason "manual" to the
                // model.
                MirrorState.REBOOT_PENDING, MirrorState.NEEDS_REBOOT, MirrorState.NEEDS_REBOOT_CORE -> DetailPrimaryButton(
                    text = stringResource(R.string.detail_module_reboot_btn),
                    onClick = { model.reboot("manual") },
                )
                // States that deploying again can recover all get the same deploy button. Any
                // state not named here or in the next branch gets no primary button.
                MirrorState.AUTO_DISABLED, MirrorState.SWITCHED_OFF, MirrorState.NOT_DEPLOYED, MirrorState.NEEDS_REDEPLOY ->
                    DetailPrimaryButton(
                        text = stringResource(R.string.detail_module_deploy_btn),
                        onClick = model::deploy,
                    )
                // When the core is not ready, the button sends the user to the account screen
                // through the caller's callback rather than through the model.
                MirrorState.CORE_NOT_READY -> DetailPrimaryButton(
                    text = stringResource(R.string.nav_account),
                    onClick = onOpenAccount,
                )
                else -> Unit
            }

            if (shouldOfferRestart(state = state, rootKind = card.rootKind)) {
                // The restart offer sits outside the primary `when`, so it can appear next to a
                // primary button.
                DetailPrimaryButton(
                    text = stringResource(R.string.action_restart_apply),
                    onClick = { model.restartApp() },
                )
            }

            if (state == MirrorState.NO_ROOT || state == MirrorState.INJECT_FAILED ||
                state == MirrorState.CORE_NOT_READY || state == MirrorState.GEARHEAD_HALF_MISSING
            ) {
                // The flow is only collected while one of these four states is composed. Leaving
                // them stops the subscription.
                val recheckInProgress by model.recheckInProgress.collectAsState()
                // The action remains visible and disabled while a refresh is
                // in flight; its text and enabled state flip together.
                DetailSecondaryButton(
                    text = stringResource(
                        if (recheckInProgress) R.string.detail_root_rechecking else R.string.detail_root_recheck,
                    ),
                    onClick = model::retryRoot,
                    enabled = !recheckInProgress,
                    loading = recheckInProgress,
                )
            }
            if (showRuntimeSwitch(compatibleRuntime = compatibleRuntime, state = state)) {
                // With a compatible runtime, ACTIVE shows this button. NEEDS_REBOOT hides it
                // because a reboot button is already pending.
                DetailSecondaryButton(
                    text = stringResource(R.string.detail_runtime_switch_btn),
                    onClick = model::switchToRecommendedRuntime,
                )
            }
        },
    ) {
        // The runtime note appears in every state whenever the runtime is compatible, above the
        // state-specific body.
        if (compatibleRuntime) {
            DetailSectionCard(R.string.mirror_runtime_title) {
                composeRuntimeCompatibilityNote()
            }
        }
        when (state) {
            MirrorState.ACTIVE -> {
                DetailSectionCard(R.string.mirror_active_title) {
                    StepRow(R.string.mirror_step_root)
                    StepRow(R.string.mirror_step_module)
                    StepRow(R.string.mirror_step_injection)
                    // The Android Auto step is added only when the gearhead half has been seen.
                    // Otherwise three steps are listed.
                    if (card.gearheadHalf == GearheadHalf.SEEN) StepRow(R.string.mirror_step_android_auto)
                }
                DetailCaption(stringResource(R.string.mirror_active_note))
            }
            MirrorState.REBOOT_PENDING -> DetailCaption(
                stringResource(R.string.detail_rz_reboot_note),
            )
            MirrorState.NEEDS_REBOOT -> DetailCaption(
                stringResource(R.string.detail_module_reboot_note),
            )
            MirrorState.NEEDS_REBOOT_CORE -> DetailCaption(
                stringResource(R.string.detail_module_reboot_core_note),
            )
            // These states show the card's own detail text instead of a fixed resource string.
            MirrorState.INJECT_FAILED, MirrorState.GEARHEAD_HALF_MISSING, MirrorState.SWITCHED_OFF ->
                DetailCaption(card.detail)
            MirrorState.AUTO_DISABLED -> DetailCaption(
                stringResource(R.string.module_auto_disabled),
            )
            MirrorState.CORE_NOT_READY -> DetailCaption(
                stringResource(R.string.mirror_core_not_ready_note),
            )
            MirrorState.NO_ROOT -> {
                // Without root the manager guide is shown directly; whether it
                // starts expanded depends on the detected root kind.
                ManagerGuide(expanded = defaultExpanded(card.rootKind))

                // This uses the same check as the restart button in the actions, so the caption
                // only appears when that button does.
                if (shouldOfferRestart(state = state, rootKind = card.rootKind)) {
                    DetailCaption(stringResource(R.string.mirror_grant_restart_note))
                }
            }
            MirrorState.NOT_DEPLOYED -> DetailCaption(
                stringResource(R.string.detail_module_about),
            )
            MirrorState.NEEDS_REDEPLOY -> DetailCaption(
                stringResource(R.string.mirror_redeploy_note),
            )
        }
    }
}

@Composable
private fun StepRow(resId: Int) {
    // Lays out one completed step as a check mark followed by its text.
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text next to it already carries the
        // meaning.
        Icon(
            imageVector = Icons.Rounded.Check, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = KmTheme.status.ok,
        )
        Spacer(Modifier.width(10.dp))
        Text(stringResource(resId), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Returns true exactly for the states that get a primary button in the actions block. This list
 * has to stay in step with that `when`, or the runtime switch could appear next to, or be missing
 * beside, a primary button.
 */
private fun hasPendingPrimaryAction(state: MirrorState): Boolean = when (state) {
    MirrorState.ACTIVE,
    MirrorState.INJECT_FAILED,
    MirrorState.GEARHEAD_HALF_MISSING,
    MirrorState.NO_ROOT -> false
    MirrorState.REBOOT_PENDING,
    MirrorState.NEEDS_REBOOT,
    MirrorState.NEEDS_REBOOT_CORE,
    MirrorState.AUTO_DISABLED,
    MirrorState.CORE_NOT_READY,
    MirrorState.SWITCHED_OFF,
    MirrorState.NOT_DEPLOYED,
    MirrorState.NEEDS_REDEPLOY -> true
}

// The runtime switch is only offered for a compatible runtime when no
// primary action is pending.
fun showRuntimeSwitch(compatibleRuntime: Boolean, state: MirrorState): Boolean =
    compatibleRuntime && !hasPendingPrimaryAction(state)
