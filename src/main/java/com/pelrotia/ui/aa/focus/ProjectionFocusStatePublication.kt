/*
 * Tracks a desired value against the last accepted one. A value counts as pending only while it
 * differs from what was accepted. Losing the transport forgets the acceptance, so pending returns
 * the desired value again.
 */
package com.pelrotia.ui.aa.focus

internal class ProjectionFocusStatePublication {
    private var desired: Pair<Boolean, Int>? = null
    private var acked: Pair<Boolean, Int>? = null

    @Synchronized
    fun request(next: Pair<Boolean, Int>): Pair<Boolean, Int>? {
        desired = next
        return next.takeUnless { it == acked }
    }

    @Synchronized
    fun pending(): Pair<Boolean, Int>? = desired.takeUnless { it == acked }

    @Synchronized
    fun onAccepted(value: Pair<Boolean, Int>) {
        // An acceptance of an older value after a newer request is ignored.
        if (desired == value) acked = value
    }

    @Synchronized
    fun onTransportLost() {
        acked = null
    }
}
