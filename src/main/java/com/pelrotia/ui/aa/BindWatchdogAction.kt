package com.pelrotia.ui.aa

/**
 * Outcome of a bind timeout, chosen by BindWatchdogPolicy.onTimeout.
 */
internal enum class BindWatchdogAction {
    /** The bind is no longer being waited for. */
    IGNORE,
    /** The live session must survive; only the bind latch is released. */
    LOG_AND_KEEP_SESSION,
    /** No live session exists, so fail closed. */
    FAIL_CLOSED,
}
