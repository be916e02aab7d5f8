package com.pelrotia.deploy

import com.pelrotia.provision.ProvisionFailure

/**
 * The full outcome of one deploy run: exactly success, or one failed step with
 * its reason. A failure always carries a step, and a success never does.
 */
sealed class DeployOutcome {
    /** The deploy run succeeded. */
    object Success : DeployOutcome()

    /** [step] is the step that failed this run; [reason] says why. */
    data class Failure(val step: DeployStep, val reason: DeployReason) : DeployOutcome()

    val ok: Boolean get() = this is Success

    /**
     * Null on Success; on Failure this is the step's wire string.
     */
    val stepWire: String? get() = (this as? Failure)?.step?.wire

    val reasonWire: String? get() = (this as? Failure)?.reason?.wire

    /** The failed step's wire string with the provision sub-reason appended
     *  (`zygisk_provision.read_failed`), or just the step when there is no
     *  [detail]; `null` on success. */
    fun failedStepWire(detail: ProvisionFailure?): String? {
        // On success this is null even when a detail is passed.
        val step = stepWire ?: return null
        // Returns the bare step when detail is null. For a ZYGISK_PROVISION failure with
        // READ_FAILED, the result is `zygisk_provision.read_failed`.
        val sub = detail?.name?.lowercase() ?: return step
        return "$step.$sub"
    }
}
