package com.pelrotia.engine

import unnamed.CoroutineStateGuard

/**
 * Both failure cases report through CoroutineStateGuard and return null, so callers only need a
 * null check.
 */
internal inline fun <A : Any, C : Any> resolveSystemUiContext(currentActivityThread: () -> A?, systemUiContextOf: A.() -> C?): C? {
    val activityThread = currentActivityThread()
    if (activityThread == null) {
        CoroutineStateGuard.report("ActivityThread has not been created in this process yet")
        return null
    }

    return activityThread.systemUiContextOf().also { context ->
        if (context == null) {
            CoroutineStateGuard.report("ActivityThread.getSystemUiContext() returned null")
        }
    }
}
