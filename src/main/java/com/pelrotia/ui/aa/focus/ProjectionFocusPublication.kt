/*
 * Carries one focus decision to a sink. Each optional field defaults to null and is left out of
 * the broadcast when unset.
 */
package com.pelrotia.ui.aa.focus

import com.pelrotia.coreapi.ui.ProjectionFocusHandoffProvenance

data class ProjectionFocusPublication(
    val owner: ProjectionFocusOwner,
    val navigationEventElapsedRealtimeNanos: Long? = null,
    val relaySessionEpoch: Long? = null,
    val handoffProvenance: ProjectionFocusHandoffProvenance? = null,
)
