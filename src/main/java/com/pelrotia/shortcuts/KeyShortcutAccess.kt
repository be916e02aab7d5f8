/*
 * Verdicts when checking whether a shortcut request may proceed.
 */
package com.pelrotia.shortcuts

enum class KeyShortcutAccess {
    ALLOW,
    NO_SESSION,
    STALE_SESSION,
    DENY,
}
