/*
 * An immutable epoch and allowed pair; replacing the whole value at once keeps the two consistent
 * for readers.
 */
package com.pelrotia.coreapi.version

internal data class ProjectionSessionState(
    val epoch: Long,
    val allowed: Boolean,
)
