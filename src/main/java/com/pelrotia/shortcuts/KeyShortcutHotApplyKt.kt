/*
 * Decides how a saved shortcut revision gets applied and waits for it to be acknowledged.
 */
@file:JvmName("KeyShortcutHotApplyKt")

package com.pelrotia.shortcuts

fun planKeyShortcutHotApply(
    savedRevision: Long,
    acknowledgedRevision: Long,
    carSessionLive: Boolean
): KeyShortcutHotApplyAction =
    when {
        // Nothing to do once the acknowledgement has caught up; a live car session defers the
        // refresh, otherwise the idle gearhead is restarted.
        acknowledgedRevision >= savedRevision -> KeyShortcutHotApplyAction.NONE
        carSessionLive -> KeyShortcutHotApplyAction.DEFER_GEARHEAD_REFRESH
        else -> KeyShortcutHotApplyAction.RESTART_IDLE_GEARHEAD
    }

suspend fun awaitKeyShortcutAcknowledgement(
    savedRevision: Long,
    attempts: Int,
    notifyChange: suspend () -> Unit,
    waitForObserver: suspend () -> Unit,
    readAcknowledgedRevision: suspend () -> Long
): Long {
    require(attempts > 0)
    // If every attempt falls short, the last value read is returned; require(attempts > 0) ensures
    // at least one read replaces this -1.
    var acknowledgedRevision = -1L
    repeat(attempts) {
        notifyChange()
        waitForObserver()
        acknowledgedRevision = readAcknowledgedRevision()
        if (acknowledgedRevision >= savedRevision) {
            return acknowledgedRevision
        }
    }
    return acknowledgedRevision
}
