package com.pelrotia.engine

/**
 * Collapses bursts into one worker and the newest pending request.
 *
 * [submit] returns the request to run now, or null when a worker is already running
 * (the request is then kept as pending). [complete] hands the worker the newest
 * pending request, or returns null and marks the worker idle.
 */
class LatestSingleFlight<T : Any> {
    private val lock = Any()
    private var pending: T? = null
    private var running = false

    fun submit(request: T): T? = synchronized(lock) {
        // Storing before the running check lets a burst overwrite the older pending request, so
        // only the newest survives.
        pending = request
        if (running) return@synchronized null
        running = true
        pending = null
        request
    }

    fun complete(): T? = synchronized(lock) {
        val next = pending
        pending = null
        // running is cleared under the same lock that finds pending empty, so a concurrent submit
        // either becomes pending or starts a worker.
        if (next == null) running = false
        next
    }
}
