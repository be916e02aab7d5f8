package com.pelrotia.license

/** The verified payload of a licence envelope. Both expiries are epoch ms. */
data class License(
    val accountId: Long,
    val deviceFp: String,
    val entitlementExp: Long,
    val tokenExp: Long,
)
