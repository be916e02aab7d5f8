/*
 * Either Entitled until an expiry time, or Gated with a GateReason.
 */
package com.pelrotia.license

sealed class LicenseState {
    data class Entitled(val entitlementExp: Long) : LicenseState()
    data class Gated(val reason: GateReason) : LicenseState()
}
