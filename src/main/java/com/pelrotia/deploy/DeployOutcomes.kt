/*
 * Maps an environment-check root result or a provision failure to a DeployOutcome.Failure naming
 * the step that failed and a DeployReason.
 */
@file:JvmName("DeployOutcomeKt")

package com.pelrotia.deploy

import com.pelrotia.provision.ProvisionFailure

/** Mappings from step results to the deploy sequence's [DeployOutcome]
 *  vocabulary. */
fun outcomeOfEnv(root: RootEnv.RootManager): DeployOutcome.Failure {
    // Only NONE and OTHER get named reasons; any other manager value passed here yields env_check
    // with UNKNOWN.
    val reason = when (root) {
        RootEnv.RootManager.NONE -> DeployReason.NO_ROOT
        RootEnv.RootManager.OTHER -> DeployReason.UNSUPPORTED_ROOT
        else -> DeployReason.UNKNOWN
    }
    return DeployOutcome.Failure(DeployStep.ENV_CHECK, reason)
}

fun outcomeOfProvision(failure: ProvisionFailure): DeployOutcome.Failure =
    DeployOutcome.Failure(DeployStep.ZYGISK_PROVISION, DeployReason.ZYGISK_PROVISION_FAILED)
