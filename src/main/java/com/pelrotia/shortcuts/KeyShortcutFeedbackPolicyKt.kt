/*
 * Picks the shell feedback to show after a shortcut dispatch: none unless the gesture is custom,
 * otherwise one kind per result. STALE, REJECTED and FAILED are all shown as FAILED.
 */
@file:JvmName("KeyShortcutFeedbackPolicyKt")

package com.pelrotia.shortcuts

import com.pelrotia.shell.ShellFeedbackKind

internal fun keyShortcutFeedbackKind(
    customGesture: Boolean,
    result: KeyShortcutDispatchResult
): ShellFeedbackKind? =
    if (!customGesture) {
        null
    } else {
        when (result) {
            KeyShortcutDispatchResult.ACCEPTED -> ShellFeedbackKind.PERFORMED
            KeyShortcutDispatchResult.UNAVAILABLE -> ShellFeedbackKind.UNAVAILABLE
            KeyShortcutDispatchResult.BUSY -> ShellFeedbackKind.BUSY
            KeyShortcutDispatchResult.TIMEOUT -> ShellFeedbackKind.TIMEOUT
            KeyShortcutDispatchResult.STALE,
            KeyShortcutDispatchResult.REJECTED,
            KeyShortcutDispatchResult.FAILED -> ShellFeedbackKind.FAILED
        }
    }
