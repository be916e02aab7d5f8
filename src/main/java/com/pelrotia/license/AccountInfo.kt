package com.pelrotia.license

/**
 * The account shown on the licence card: identity fields plus optional plan and
 * entitlement status. Identity fields are cached in [AccountInfoStore].
 */
data class AccountInfo(
    val email: String?,
    val displayName: String?,
    val photoUri: String?,
    val plan: String? = null,
    val entitlementStatus: String? = null,
)
