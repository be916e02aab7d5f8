package com.pelrotia.license

/**
 * Everything a settle fetch needs to decide whether to run.
 *
 * [trigger] tells whether the fetch was caused by an explicit user account action or by a
 * background reconcile; it defaults to [ShapeTrigger.BACKGROUND_RECONCILE].
 */
data class ShapeSettleInputs(
    val current: String,
    val lastSettled: String?,
    val refreshPending: Boolean,
    val advancedWanted: Boolean,
    // Whether a projection / control-link session is currently running.
    val projectionSessionActive: Boolean,
    val trigger: ShapeTrigger = ShapeTrigger.BACKGROUND_RECONCILE,
)
