/*
 * Tracks whether projection content is covered, starting as covered, and calls renderCovered only
 * when a change in foreground flips that state.
 */
package com.pelrotia.ui.aa

class ProjectionContentCoverController(
    private val renderCovered: (Boolean) -> Unit,
) {
    var covered: Boolean = true
        private set

    fun renderInitialState() {
        renderCovered(covered)
    }

    fun setForeground(foreground: Boolean) {
        // Covered is the inverse of foreground, so repeated identical calls render nothing.
        val nextCovered = !foreground
        if (covered == nextCovered) {
            return
        }
        covered = nextCovered
        renderCovered(covered)
    }
}
