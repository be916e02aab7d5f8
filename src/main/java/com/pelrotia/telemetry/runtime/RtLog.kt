package com.pelrotia.telemetry.runtime

import android.util.Log

/** Log helpers under the `KM_ProductTelemetry` tag. */
internal object RtLog {
    private const val TAG = "KM_ProductTelemetry"

    /** Runs [block] and swallows any `Throwable`, so a log failure never propagates. */
    private inline fun safe(block: () -> Unit) {
        try {
            block()
        } catch (_: Throwable) {
        }
    }

    /**
     * Log calls that throw, such as outside Android, are swallowed here too.
     */
    fun i(msg: String) = safe { Log.i(TAG, msg) }

    fun w(msg: String, t: Throwable? = null) = safe {
        if (t != null) Log.w(TAG, msg, t) else Log.w(TAG, msg)
    }
}
