package com.pelrotia.license

/** Product mode: `Full` while the license holds for this device and its
 *  entitlement hasn't expired; otherwise `Basic` with a reason. */
sealed interface ProductMode {
    /**
     * Holds the license's entitlement expiry in ms.
     */
    data class Full(val entitlementExpMs: Long) : ProductMode
    data class Basic(val reason: BasicReason) : ProductMode
}
