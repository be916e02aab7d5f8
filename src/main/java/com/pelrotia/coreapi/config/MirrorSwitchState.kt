package com.pelrotia.coreapi.config

/**
 * Master-switch value with a [revision] that increments only when [enabled]
 * changes.
 */
data class MirrorSwitchState(
    val enabled: Boolean,
    val revision: Long,
)
