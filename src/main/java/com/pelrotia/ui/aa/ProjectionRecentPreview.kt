package com.pelrotia.ui.aa

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/** Executor that runs [onRejected] instead of throwing when [delegate] rejects a command. */
internal fun rejectionSafeExecutor(
    delegate: Executor,
    onRejected: () -> Unit
): Executor = Executor { command ->
    try {
        delegate.execute(command)
    } catch (e: RejectedExecutionException) {
        // onRejected replaces the command on the submitting thread; any other exception from
        // delegate still reaches the caller.
        onRejected()
    }
}

/** Prefers the system task snapshot, falling back to the projection-display capture. */
internal fun <T> preferSystemPreview(system: T?, projection: T?): T? =
    system ?: projection

/** True while the preview still matches the current task and display, recents is hidden and nothing is destroyed. */
internal fun shouldKeepProjectionPreview(
    expectedTaskId: Int,
    currentTaskId: Int?,
    expectedDisplayId: Int,
    currentDisplayId: Int,
    recentsShowing: Boolean,
    destroyed: Boolean
): Boolean = !destroyed && !recentsShowing && expectedDisplayId == currentDisplayId &&
    currentTaskId == expectedTaskId
