/*
 * Outcomes of dispatching a key shortcut; keyShortcutFeedbackKind maps each to feedback.
 */
package com.pelrotia.shortcuts

enum class KeyShortcutDispatchResult {
    ACCEPTED,
    STALE,
    UNAVAILABLE,
    REJECTED,
    BUSY,
    TIMEOUT,
    FAILED
}
