package com.pelrotia.license

/**
 * A single-slot CONFLATING task runner: at most one [launch]ed pump is ever active, and a task
 * [submit]ted while a pump runs REPLACES whatever is still queued, so only the latest is run.
 *
 * The queue (pending + running) is guarded by one lock, and the [launch] call happens OUTSIDE
 * that lock, so a synchronous launcher can re-enter [submit] from inside [launch] without
 * deadlocking.
 */
internal class ConflatedTaskRunner(
    private val launch: (() -> Unit) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    private val lock = Any()
    private var pending: (() -> Unit)? = null
    private var running = false

    /** Drain loop run by the launched pump: runs the latest pending task until none is left. */
    private fun drain() {
        while (true) {
            val task = synchronized(lock) {
                // Running is cleared in the same lock as the empty check, so a submit arriving
                // afterwards always sees false and launches a new pump.
                pending?.also { pending = null } ?: run {
                    running = false
                    return
                }
            }
            // A failing task does not stop the pump; later tasks still run.
            try {
                task()
            } catch (e: Throwable) {
                onFailure(e)
            }
        }
    }

    /** Queue [task], dispatching a pump iff none is running. [task] supersedes any earlier queued
     *  task. A launch failure rolls back the ownership ([running] cleared under the lock) so it
     *  can never strand the slot, then routes through [onFailure]. */
    fun submit(task: () -> Unit) {
        val mustLaunch = synchronized(lock) {
            // Overwrite, not append: an earlier task that has not started yet is dropped.
            pending = task
            if (running) {
                false
            } else {
                running = true
                true
            }
        }
        if (!mustLaunch) return
        try {
            launch(::drain)
        } catch (e: Throwable) {
            // The pump never started, so leaving running true would stop every later submit from
            // launching.
            synchronized(lock) { running = false }
            onFailure(e)
        }
    }
}
