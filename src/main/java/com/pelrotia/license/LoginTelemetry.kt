package com.pelrotia.license

/**
 * Telemetry adapters for the login event: the outcome (success | failure) and,
 * for a Gated state, the reason's wire identifier.
 */

/** `reason` field for outcome=failure — wire identifier, null for success. */
fun loginResultOf(state: LicenseState): LoginResult = when (state) {
    is LicenseState.Entitled -> LoginResult(outcome = "success", reasonCode = null)
    is LicenseState.Gated -> LoginResult(outcome = "failure", reasonCode = gateReasonWire(state.reason))
}

/** Wire identifiers for gate reasons. */
private fun gateReasonWire(reason: GateReason): String = when (reason) {
    // These strings are the telemetry wire values: renaming a constant leaves them unchanged,
    // editing a string here changes them. The when has no else, so a new GateReason will not
    // compile until mapped.
    GateReason.NO_LICENSE -> "no_license"
    GateReason.NO_GOOGLE_ACCOUNT -> "no_google_account"
    GateReason.WRONG_DEVICE -> "wrong_device"
    GateReason.DEVICE_INACTIVE -> "device_inactive"
    GateReason.ENTITLEMENT_EXPIRED -> "entitlement_expired"
    GateReason.SIGN_IN_FAILED -> "sign_in_failed"
    GateReason.SIGN_IN_CANCELLED -> "sign_in_cancelled"
    GateReason.NETWORK_ERROR -> "network_error"
    GateReason.NO_GMS -> "no_gms"
}
