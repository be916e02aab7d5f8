package com.pelrotia.license

/** What [LicenseSession.refresh] does with the cached licence. */
sealed class LicenseAction {
    data class Entitled(val entitlementExp: Long) : LicenseAction()
    object Activate : LicenseAction()
    object Renew : LicenseAction()
    data class Gate(val reason: GateReason) : LicenseAction()
}

/**
 * No licence, or one minted for another device: activate, which needs the network. A token still
 * valid at [nowMs] is entitled; an expired one renews when online, and offline stays entitled only
 * until the entitlement itself expires.
 */
fun decideLicenseAction(
    license: License?,
    nowMs: Long,
    isOnline: Boolean,
    deviceFp: String,
): LicenseAction = when {
    license == null || license.deviceFp != deviceFp ->
        if (isOnline) LicenseAction.Activate else LicenseAction.Gate(GateReason.NETWORK_ERROR)
    nowMs < license.tokenExp -> LicenseAction.Entitled(license.entitlementExp)
    isOnline -> LicenseAction.Renew
    nowMs < license.entitlementExp -> LicenseAction.Entitled(license.entitlementExp)
    else -> LicenseAction.Gate(GateReason.ENTITLEMENT_EXPIRED)
}
