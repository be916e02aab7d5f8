/*
 * The verdicts CreateBeforeHookPolicy.decide chooses from: proceed, proceed without hook, or
 * rebind.
 */
package com.pelrotia.ui.aa

internal enum class CreateBeforeVerdict {
    PROCEED,
    PROCEED_WITHOUT_HOOK,
    REBIND,
}
