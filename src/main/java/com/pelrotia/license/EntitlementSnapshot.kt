package com.pelrotia.license

/** The entitlement reported by /status; a null field was not reported. */
data class EntitlementSnapshot(
    val status: String?,
    val plan: String?,
    val exp: Long?,
)
