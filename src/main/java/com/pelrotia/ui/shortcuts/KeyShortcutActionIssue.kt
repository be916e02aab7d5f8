/*
 * The validation problems that shortcutActionIssue can report for an action.
 */
package com.pelrotia.ui.shortcuts

internal enum class KeyShortcutActionIssue {
    APP_REQUIRED,
    COMMAND_REQUIRED,
    COMMAND_TOO_LONG,
}
