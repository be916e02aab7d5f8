/*
 * Compares a candidate config revision with the current one. Invalid candidates are rejected,
 * higher revisions are accepted, and lower ones are rejected as rollback. An equal revision is
 * accepted only when the hashes match case-insensitively or the current entry is a floor.
 */
package com.pelrotia.config

internal fun bundledRevisionFloor(bundledRevision: Long): ConfigRevision? {
    if (bundledRevision <= 0L) {
        require(bundledRevision > 0L) { "bundled config revision must be positive" }
        return null
    }
    return ConfigRevision(bundledRevision, "bundled-floor", isFloor = true)
}

internal fun ConfigRevisionDecision.accepted(): Boolean =
    this == ConfigRevisionDecision.ACCEPT_NEW || this == ConfigRevisionDecision.ACCEPT_SAME

/**
 * True only when a rollback rejection was made against a floor entry.
 */
internal fun supersededByBundledBaseline(
    current: ConfigRevision?,
    decision: ConfigRevisionDecision,
): Boolean = current != null && current.isFloor && decision == ConfigRevisionDecision.REJECT_ROLLBACK

internal fun decideConfigRevision(
    current: ConfigRevision?,
    candidate: ConfigRevision,
): ConfigRevisionDecision {
    if (candidate.revision <= 0L || candidate.payloadSha256.isBlank()) return ConfigRevisionDecision.REJECT_INVALID
    if (current == null || candidate.revision > current.revision) return ConfigRevisionDecision.ACCEPT_NEW
    if (candidate.revision < current.revision) return ConfigRevisionDecision.REJECT_ROLLBACK
    // The hash of a floor entry is not compared, so any valid candidate at the same revision
    // passes; for example, floor 5 against candidate 5 gives ACCEPT_SAME.
    if (current.isFloor) return ConfigRevisionDecision.ACCEPT_SAME
    return if (candidate.payloadSha256.equals(current.payloadSha256, ignoreCase = true)) {
        ConfigRevisionDecision.ACCEPT_SAME
    } else {
        ConfigRevisionDecision.REJECT_EQUIVOCATION
    }
}
