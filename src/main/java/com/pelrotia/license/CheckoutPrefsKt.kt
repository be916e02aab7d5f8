@file:JvmName("CheckoutPrefsKt")

package com.pelrotia.license

/**
 * True when a pending checkout can be considered settled: the expiry moved away from [preExp],
 * or [gated] reports an expired entitlement that was not already lapsed at checkout start,
 * or [gated] reports an inactive or wrong device.
 */
fun checkoutSettled(currentExp: Long, preExp: Long, gated: GateReason?, lapsedAtStart: Boolean): Boolean {
    // Any change of expiry counts, even a shorter one. Example: preExp 1000, currentExp 1000,
    // gated ENTITLEMENT_EXPIRED and lapsedAtStart true is not settled.
    val newPeriod = currentExp != preExp ||
        (gated == GateReason.ENTITLEMENT_EXPIRED && !lapsedAtStart)
    // Inactive or wrong device settles regardless of the expiry.
    return newPeriod ||
        gated == GateReason.DEVICE_INACTIVE ||
        gated == GateReason.WRONG_DEVICE
}

/** Window after tapping checkout during which a pending checkout is tracked. */
const val CHECKOUT_WINDOW_MS: Long = 60L * 60 * 1000

/** Checkout-window predicate over the last-tap epoch-millis marker, or null when not pending. */
fun isInCheckoutWindow(pendingSince: Long?, now: Long, windowMs: Long = CHECKOUT_WINDOW_MS): Boolean =
    pendingSince != null && now - pendingSince in 0L..<windowMs
