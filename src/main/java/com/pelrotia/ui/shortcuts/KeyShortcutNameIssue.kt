/*
 * What shortcutNameIssue reports: a blank name, or more than 40 code points.
 */
package com.pelrotia.ui.shortcuts

internal enum class KeyShortcutNameIssue {
    REQUIRED,
    TOO_LONG,
}
