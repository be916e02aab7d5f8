/*
 * Outcome of comparing a candidate config revision with the current one.
 */
package com.pelrotia.config

internal enum class ConfigRevisionDecision {
    ACCEPT_NEW,
    ACCEPT_SAME,
    REJECT_INVALID,
    REJECT_ROLLBACK,
    REJECT_EQUIVOCATION,
}
