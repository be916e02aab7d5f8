package com.pelrotia.engine

internal object MirrorBrokerPolicy {
    const val FAST_POLL_INTERVAL_MS = 400L
    const val IDLE_POLL_INTERVAL_MS = 2_000L

    const val BOOT_SETTLE_DELAY_MS = 3_000L

    const val BIND_CONNECT_TIMEOUT_MS = 30_000L

    /** Retry window: the bind timeout plus a margin. */
    const val CLIENT_RETRY_WINDOW_MS =
        BIND_CONNECT_TIMEOUT_MS + 5_400L

    fun nextPollDelayMs(boundClient: ClientIdentity?): Long =
        if (boundClient != null) FAST_POLL_INTERVAL_MS else IDLE_POLL_INTERVAL_MS

    /** Decides whether to release the bound client, bind [client], or do nothing. */
    fun step(
        client: ClientIdentity?,
        servedClient: ClientIdentity?,
        boundClient: ClientIdentity?,
        incompatibleClient: ClientIdentity? = null,
    ): MirrorBrokerStep = when {
        // Release is checked first. A bound client is dropped once it is no longer current,
        // including when client is null, or once it has been served.
        boundClient != null && (client != boundClient || client == servedClient) ->
            MirrorBrokerStep(MirrorBrokerAction.RELEASE)
        // A client already bound, served or marked incompatible is never bound again.
        client != null && client != servedClient && client != incompatibleClient && boundClient != client ->
            MirrorBrokerStep(MirrorBrokerAction.BIND)
        else -> MirrorBrokerStep(MirrorBrokerAction.NONE)
    }

    /**
     * True when the broker would do nothing, so the caller may skip the scan:
     * a live served client and nothing bound.
     */
    fun canSkipScan(
        servedClient: ClientIdentity?,
        servedClientAlive: Boolean,
        boundClient: ClientIdentity?,
    ): Boolean = servedClient != null && servedClientAlive && boundClient == null

    /** Attempts at [intervalMs] spacing needed to cover [CLIENT_RETRY_WINDOW_MS], plus one. */
    fun clientRetryAttempts(intervalMs: Long): Int {
        // Zero or negative would divide by zero or give a meaningless count.
        require(intervalMs > 0L)
        // Ceiling division plus one. At 400 ms: 35_799 / 400 = 89, giving 90 attempts. At 2_000
        // ms: 18 + 1 = 19.
        return ((CLIENT_RETRY_WINDOW_MS - 1 + intervalMs) / intervalMs).toInt() + 1
    }

    fun displayDeliveryAction(
        delivered: Boolean,
        displayReady: Boolean,
        fragmentAttached: Boolean,
        attempt: Int,
        maxAttempts: Int,
    ): DisplayDeliveryAction = when {
        // Checked before the attempt count, so STOP wins even when attempts are used up.
        delivered || displayReady || !fragmentAttached -> DisplayDeliveryAction.STOP
        attempt < maxAttempts -> DisplayDeliveryAction.RETRY
        else -> DisplayDeliveryAction.EXHAUSTED
    }

    fun isProjectionClient(cmdline: String, uid: Int, projectionProcess: String, expectedUid: Int): Boolean =
        cmdline == projectionProcess && uid == expectedUid
}
