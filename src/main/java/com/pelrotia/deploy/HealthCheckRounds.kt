package com.pelrotia.deploy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Counts health rounds in flight so other work can wait until none is running.
 */
object HealthCheckRounds {
    private val running = MutableStateFlow(0)

    /**
     * Wait out an in-flight round. Capped by [capMs]: a counter left raised must degrade
     * to a delay, never a barrier poisoned forever.
     */
    suspend fun awaitIdle(capMs: Long = 20_000) {
        // On reaching the cap, the timeout's null is discarded, so the caller resumes either way.
        withTimeoutOrNull(capMs) { running.first { it == 0 } }
    }

    /** Mark a health round in flight for the duration of [block] (even on failure or cancellation). */
    suspend fun <T> track(block: suspend () -> T): T {
        // Raised before try, so finally only lowers a raise that actually happened.
        running.update { it + 1 }
        try {
            return block()
        } finally {
            running.update { it - 1 }
        }
    }
}
