package com.pelrotia.license

/**
 * Constants follow declaration order, so reordering them changes their ordinal values.
 */
internal enum class GoogleCredentialFlow(
    /** How long one Credential Manager call for this flow may take before it counts as hung. */
    val timeoutMs: Long,
) {
    AuthorizedAccounts(15_000L),
    AllDeviceAccounts(30_000L),
    SignInButton(60_000L),
}

/**
 * The flows a run tries in order: a silent run only the authorized-accounts flow, an explicit
 * run all three.
 */
internal fun googleCredentialFlows(silent: Boolean): List<GoogleCredentialFlow> =
    if (silent) listOf(GoogleCredentialFlow.AuthorizedAccounts)
    else GoogleCredentialFlow.entries
