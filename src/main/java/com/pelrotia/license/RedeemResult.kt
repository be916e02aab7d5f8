/*
 * Either an Ok carrying the entitlement expiry, or an Err carrying a code.
 */
package com.pelrotia.license

/** Transport-level redeem result. */
sealed class RedeemResult {
    data class Ok(val entitlementExp: Long) : RedeemResult()
    data class Err(val code: String) : RedeemResult()
}
