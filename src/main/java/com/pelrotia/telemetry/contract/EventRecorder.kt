/*
 * Contract for any sink that accepts ProductEvent instances for recording.
 */
package com.pelrotia.telemetry.contract

interface EventRecorder {
    fun tryRecord(event: ProductEvent)
}
