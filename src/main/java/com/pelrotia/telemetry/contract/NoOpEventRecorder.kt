/*
 * Recorder that discards every event; it is ProductTelemetry's delegate before install.
 */
package com.pelrotia.telemetry.contract

object NoOpEventRecorder : EventRecorder {
    override fun tryRecord(event: ProductEvent) {}
}
