package com.pelrotia.license

// Account-section model.
sealed class LicenseUiState {
    object SignedOut : LicenseUiState()
    object WrongDevice : LicenseUiState()  // signed in but another device holds the slot
    /**
     * Only Active carries an expiry and notice; the other states are objects.
     */
    data class Active(val entitlementExp: Long, val notice: ExpiryNotice) : LicenseUiState()
    object Lifetime : LicenseUiState()
    object Expired : LicenseUiState()
}
