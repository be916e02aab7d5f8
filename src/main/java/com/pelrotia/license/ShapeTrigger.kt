package com.pelrotia.license

/**
 * What caused a settle fetch: an explicit user account action or a background reconcile.
 */
enum class ShapeTrigger {
    USER_ACCOUNT_ACTION,
    /**
     * Default trigger of ShapeSettleInputs when none is passed.
     */
    BACKGROUND_RECONCILE,
}
