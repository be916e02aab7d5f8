/*
 * The save states that shortcutSaveUiStatus chooses among for the UI.
 */
package com.pelrotia.ui.shortcuts

internal enum class KeyShortcutSaveUiStatus {
    NONE,
    SAVING,
    FAILED,
    NEXT_CONNECTION,
    APPLIED,
    PENDING,
}
