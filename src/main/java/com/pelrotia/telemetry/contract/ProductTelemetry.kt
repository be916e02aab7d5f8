package com.pelrotia.telemetry.contract

/**
 * Process-wide Manager product telemetry facade.
 *
 * Until a recorder is installed, events go nowhere. `tryRecord` swallows
 * every Throwable so telemetry can never affect product behavior.
 */
object ProductTelemetry {
    /**
     * Volatile, so a delegate swapped on one thread is seen by callers on other threads without
     * locking.
     */
    @Volatile
    private var delegate: EventRecorder = NoOpEventRecorder

    fun install(recorder: EventRecorder) {
        delegate = recorder
    }

    fun resetToNoOp() {
        delegate = NoOpEventRecorder
    }

    fun tryRecord(event: ProductEvent) {
        try {
            // Any Throwable from the recorder is absorbed here and never reaches the caller.
            delegate.tryRecord(event)
        } catch (ignored: Throwable) {
            // Product work must not fail because telemetry failed.
        }
    }

    /** Asks the installed recorder to flush, if it supports flushing. */
    fun flushNow() {
        // If the delegate does not implement FlushableRecorder, this does nothing. Anything it
        // throws is swallowed.
        try {
            (delegate as? FlushableRecorder)?.tryFlushNow()
        } catch (ignored: Throwable) {
        }
    }
}
