/*
 * Either Ok with envelope JSON, entitlement expiry and optional fields, or Err holding a string
 * code.
 */
package com.pelrotia.license

sealed class LicenseResult {
    /**
     * The last four fields default to null.
     */
    data class Ok(
        val envelopeJson: String,
        val entitlementExp: Long,
        val corePtr: CorePtr? = null,
        val coreKeyWrapped: String? = null,
        val plan: String? = null,
        val entitlementStatus: String? = null,
    ) : LicenseResult()
    data class Err(val code: String) : LicenseResult()
}
