@file:JvmName("ProductModeKt")

package com.pelrotia.license

/**
 * Decide product mode. `Full` iff a license exists, its `deviceFp` matches
 * [deviceFp], the entitlement status is neither `device_inactive` nor `expired`,
 * and [nowMs] is before the entitlement expiry. A null [deviceFp] means no proof
 * of the device → Basic.
 */
fun decideProductMode(
    license: License?,
    nowMs: Long,
    deviceFp: String?,
    entitlementStatus: String?,
): ProductMode {
    if (license == null) return ProductMode.Basic(BasicReason.NO_LICENSE)
    // The device check comes before the status checks, so a mismatched device reads WRONG_DEVICE
    // even when revoked.
    if (deviceFp == null || license.deviceFp != deviceFp) return ProductMode.Basic(BasicReason.WRONG_DEVICE)
    if (entitlementStatus == "device_inactive") return ProductMode.Basic(BasicReason.REVOKED)
    // An expired status wins over the license's own expiry timestamp.
    if (entitlementStatus == "expired") return ProductMode.Basic(BasicReason.EXPIRED)
    // The boundary counts as expired: with exp 1000 and now 1000 the result is Basic(EXPIRED).
    if (nowMs >= license.entitlementExp) return ProductMode.Basic(BasicReason.EXPIRED)
    return ProductMode.Full(license.entitlementExp)
}
