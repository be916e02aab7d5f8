package com.pelrotia.ui.window

/**
 * "Push to car" with something to push: collapse the window to the pill.
 */
internal class PushToCarCollapse(private val window: DisplayWindow) {
    fun run() {
        // Collapsing to the pill is the whole action. Nothing is pushed here.
        window.collapseToPill()
    }
}
