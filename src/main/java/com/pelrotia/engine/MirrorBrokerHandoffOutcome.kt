/*
 * How completeHandoff ended: recorded, already served, or refused.
 */
package com.pelrotia.engine

internal enum class MirrorBrokerHandoffOutcome {
    ACCEPTED,
    ALREADY_SERVED,
    REJECTED,
}
