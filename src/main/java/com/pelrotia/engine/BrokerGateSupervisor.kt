package com.pelrotia.engine

/**
 * Runs the broker gate and restarts it after it throws, waiting [gateRestartBackoffMs] before each
 * restart. After [maxGateRestarts] restarts the next stop is reported as exhausted and the gate
 * stays stopped. A gate that returns normally is not restarted.
 */
internal class BrokerGateSupervisor(
    private val maxGateRestarts: Int,
    private val gateRestartBackoffMs: Long,
    private val runGate: () -> Unit,
    private val onFailure: (t: Throwable, consecutive: Int, exhausted: Boolean) -> Unit,
    private val sleepMs: (Long) -> Unit,
) {
    fun run() {
        // The number of restarts already made.
        var restarts = 0
        while (true) {
            try {
                runGate()
                return
            } catch (t: Throwable) {
                val exhausted = restarts >= maxGateRestarts
                onFailure(t, restarts, exhausted)
                if (exhausted) return
                sleepMs(gateRestartBackoffMs)
                restarts++
            }
        }
    }
}
