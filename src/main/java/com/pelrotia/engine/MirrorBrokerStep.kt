/*
 * Wraps the single action chosen by MirrorBrokerPolicy.step.
 */
package com.pelrotia.engine

internal data class MirrorBrokerStep(
    val action: MirrorBrokerAction,
)
