package com.pelrotia.ui.aa

import com.pelrotia.coreapi.ui.ProjectionFocusAuthority
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Mints [ProjectionFocusAuthority] values from a random per-process instance id
 * and a positive in-process counter, so values minted by separate processes
 * do not collide.
 */
internal object ProjectionFocusAuthorityIds {
    private val instanceId: Long = UUID.randomUUID().mostSignificantBits
    private val generation = AtomicLong(0L)

    /**
     * incrementAndGet starts at 1, so a minted generation is never 0 and is unique within this
     * process.
     */
    fun next(): ProjectionFocusAuthority = ProjectionFocusAuthority(
        relayInstanceId = instanceId,
        relayGeneration = generation.incrementAndGet(),
    )
}
