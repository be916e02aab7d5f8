package com.pelrotia.telemetry.contract

/**
 * Holds the device fingerprint shared with telemetry.
 *
 * The writer is null-safe and never throws.
 */
object TelemetryContext {
    /**
     * Volatile for cross-thread visibility. The private setter forces writes through
     * trySetDeviceFp, and passing null clears the value.
     */
    @Volatile
    var deviceFp: String? = null
        private set

    fun trySetDeviceFp(fp: String?) {
        try {
            deviceFp = fp
        } catch (ignored: Throwable) {
        }
    }
}
