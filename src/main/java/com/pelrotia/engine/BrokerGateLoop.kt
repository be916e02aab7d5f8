package com.pelrotia.engine

/**
 * Polls the broker gate forever. Each round gets whether the previous one was idling and returns
 * the delay before the next. A failed round is reported and retried after [pollDelayMs] with the
 * previous idling state; [maxConsecutiveFailures] failures in a row rethrow the last one.
 */
internal class BrokerGateLoop(
    private val pollDelayMs: Long,
    private val maxConsecutiveFailures: Int,
    private val runRound: (wasDormant: Boolean) -> GateRound,
    private val sleepMs: (Long) -> Unit,
    private val onFailure: (t: Throwable, consecutive: Int, firstConsecutiveFailure: Boolean) -> Unit,
) {
    fun run() {
        var idling = false
        var failures = 0
        while (true) {
            val delayMs = try {
                val round = runRound(idling)
                failures = 0
                idling = round.idling
                round.delayMs
            } catch (t: Throwable) {
                failures++
                onFailure(t, failures, failures == 1)
                if (failures >= maxConsecutiveFailures) throw t
                pollDelayMs
            }
            sleepMs(delayMs)
        }
    }
}
