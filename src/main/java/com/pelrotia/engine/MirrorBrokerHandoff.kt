/*
 * Handoff result, with any active binding the caller must release.
 */
package com.pelrotia.engine

internal data class MirrorBrokerHandoff<C : Any>(
    val outcome: MirrorBrokerHandoffOutcome,
    val release: MirrorBrokerBinding<C>? = null,
)
