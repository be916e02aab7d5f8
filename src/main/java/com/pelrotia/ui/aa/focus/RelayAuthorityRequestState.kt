/*
 * Keeps at most one pending authority request. It binds to the first relay instance id it is
 * offered and accepts only strictly increasing generations from that instance.
 */
package com.pelrotia.ui.aa.focus

internal class RelayAuthorityRequestState {
    private var activeInstanceId: Long? = null
    private var latestGeneration = Long.MIN_VALUE
    private var pending: ProjectionFocusAuthorityRequest? = null

    fun offer(request: ProjectionFocusAuthorityRequest): Boolean =
        synchronized(this) {
            val instanceId = request.authority.relayInstanceId
            when (activeInstanceId) {
                // The binding is never reset in this class. For example, after instance 7 is
                // bound, every offer from instance 8 is refused.
                null -> activeInstanceId = instanceId
                instanceId -> Unit
                else -> return false
            }
            // With generations 2, 2 and 5 from instance 7, the second offer is refused. The third
            // replaces any request not yet consumed.
            if (request.authority.relayGeneration <= latestGeneration) return false
            latestGeneration = request.authority.relayGeneration
            pending = request
            true
        }

    @Synchronized
    fun consume(): ProjectionFocusAuthorityRequest? =
        pending?.also { pending = null }
}
