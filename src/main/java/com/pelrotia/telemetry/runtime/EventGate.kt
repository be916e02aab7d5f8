/*
 * Estimates how many bytes each product event will take once serialized; RuntimeRecorder stores
 * this weight on the queued event, where it counts toward BoundedQueue's 512 KiB budget and the
 * per-batch byte cap in drain, and a null weight makes the recorder count the event as dropped
 * instead of queuing it.
 */
package com.pelrotia.telemetry.runtime

import com.pelrotia.telemetry.contract.ProductEvent

internal object EventGate {
    /** Fixed base-event serialized-weight estimate. */
    const val BASE_EVENT_WEIGHT_BYTES = 512
    /**
     * Added only for health snapshots, giving 4,608 bytes each, so the default 512 KiB queue
     * budget holds at most 113 of them.
     */
    const val ENVIRONMENT_WEIGHT_BYTES = 4_096

    /** Serialized-weight estimate for [event]; health snapshots also carry the environment. */
    fun weightOf(event: ProductEvent): Int? = when (event) {
        // Every branch listed here returns a non-null weight.
        ProductEvent.AppSessionStarted -> BASE_EVENT_WEIGHT_BYTES
        is ProductEvent.HealthSnapshotCompleted -> BASE_EVENT_WEIGHT_BYTES + ENVIRONMENT_WEIGHT_BYTES
        is ProductEvent.SetupOperationStarted,
        is ProductEvent.SetupOperationCompleted,
        is ProductEvent.RebootRequested,
        is ProductEvent.RebootObserved,
        is ProductEvent.ProjectionSessionStarted,
        is ProductEvent.ProjectionBridgeConnected,
        is ProductEvent.ProjectionDisplayReady,
        is ProductEvent.ProjectionFirstFrame,
        is ProductEvent.ProjectionFailed,
        is ProductEvent.ProjectionSessionEnded,
        is ProductEvent.AccountLoginCompleted,
        ProductEvent.AccountSignedOut,
        -> BASE_EVENT_WEIGHT_BYTES
    }
}
