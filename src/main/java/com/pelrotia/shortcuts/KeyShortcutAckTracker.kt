/*
 * Keeps the last acknowledged revision, -1 by default; acknowledge returns true only when it
 * changes, so acknowledge(3) twice gives true, then false.
 */
package com.pelrotia.shortcuts

class KeyShortcutAckTracker(initialRevision: Long = -1L) {
    var revision: Long = initialRevision
        private set

    fun acknowledge(acknowledgedRevision: Long): Boolean {
        if (revision == acknowledgedRevision) return false
        revision = acknowledgedRevision
        return true
    }
}
