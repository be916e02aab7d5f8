/*
 * Optional capability; ProductTelemetry.flushNow invokes it only on recorders implementing it.
 */
package com.pelrotia.telemetry.contract

interface FlushableRecorder {
    fun tryFlushNow()
}
