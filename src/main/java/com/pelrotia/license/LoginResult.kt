package com.pelrotia.license

/** Login outcome (success/failure + reason code). */
data class LoginResult(
    val outcome: String,
    val reasonCode: String?,
)
