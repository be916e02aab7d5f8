/*
 * An immutable pair: an idling flag and a delay in milliseconds.
 */
package com.pelrotia.engine

data class GateRound(
    val idling: Boolean,
    val delayMs: Long,
)
