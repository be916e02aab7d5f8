package com.pelrotia.service

import com.pelrotia.license.ProductMode

/**
 * A frozen session may be reused only when both modes have the same shape: both Full,
 * or both Basic with the same reason.
 */
fun canReuseFrozenSession(frozenMode: ProductMode, currentMode: ProductMode): Boolean =
    sameProductShape(frozenMode, currentMode)

private fun sameProductShape(a: ProductMode, b: ProductMode): Boolean = when {
    a is ProductMode.Full && b is ProductMode.Full -> true
    // Basic modes must also share a reason. Full paired with Basic never matches.
    a is ProductMode.Basic && b is ProductMode.Basic -> a.reason == b.reason
    else -> false
}
