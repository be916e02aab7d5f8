/*
 * Turns a bind timeout into an action: ignore it, keep a live session, or fail closed.
 */
package com.pelrotia.ui.aa

internal object BindWatchdogPolicy {
    fun onTimeout(sessionLive: Boolean, stillWaiting: Boolean): BindWatchdogAction = when {
        !stillWaiting -> BindWatchdogAction.IGNORE
        sessionLive -> BindWatchdogAction.LOG_AND_KEEP_SESSION
        else -> BindWatchdogAction.FAIL_CLOSED
    }
}
