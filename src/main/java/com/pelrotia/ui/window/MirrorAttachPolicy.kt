package com.pelrotia.ui.window

/**
 * Pure predicate that prevents the mirror from being attached to the same display it captures,
 * which would make it capture itself.
 */
object MirrorAttachPolicy {
    /** Display.INVALID_DISPLAY. */
    const val INVALID_DISPLAY = -1

    /**
     * true when attaching the mirror would capture itself: a real target display that is
     * also the display being mirrored. INVALID_DISPLAY on either side means "no resolved
     * target" — NOT a self-mirror.
     */
    @JvmStatic
    fun wouldSelfMirror(targetDisplayId: Int, mirroredDisplayId: Int): Boolean =
        targetDisplayId != INVALID_DISPLAY && mirroredDisplayId != INVALID_DISPLAY &&
            targetDisplayId == mirroredDisplayId
}
