/*
 * Pairs a final AuthOutcome with a LoginPath that may be null.
 */
package com.pelrotia.license

internal data class LadderResolution(
    val outcome: AuthOutcome,
    val preferredWrite: LoginPath?,
)
