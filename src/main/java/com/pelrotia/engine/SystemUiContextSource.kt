package com.pelrotia.engine

/**
 * Both failure cases are logged and return null, so callers only need a
 * null check.
 */
internal inline fun <A : Any, C : Any> resolveSystemUiContext(currentActivityThread: () -> A?, systemUiContextOf: A.() -> C?): C? {
    val activityThread = currentActivityThread()
    if (activityThread == null) {
        logw("KM_SystemUiContext", "ActivityThread has not been created in this process yet")
        return null
    }

    return activityThread.systemUiContextOf().also { context ->
        if (context == null) {
            logw("KM_SystemUiContext", "ActivityThread.getSystemUiContext() returned null")
        }
    }
}
