package com.pelrotia.ui.window

/**
 * Pure geometry for where the pill rests after a drag or collapse settles.
 *
 * The pill snaps to the side margin of the screen half that holds its center,
 * and both anchors are clamped to the destination screen.
 */
object ControllerRestPolicy {

    /**
     * Resting x: the side margin whose half of the screen contains the pill's horizontal
     * center. Ties go to the left margin.
     */
    fun restingX(currentX: Int, width: Int, screenWidth: Int, margin: Int): Int {
        // Example: x=500, width=100, screenWidth=1080 gives center 550 > 540, so the pill rests at
        // 980 minus margin. If the pill is too wide, the right anchor falls back to margin.
        val center = currentX + width / 2
        return if (center > screenWidth / 2) {
            (screenWidth - width - margin).coerceAtLeast(margin)
        } else {
            margin
        }
    }

    /**
     * Resting y: the current y clamped so the pill stays fully on screen.
     */
    fun restingY(currentY: Int, height: Int, screenHeight: Int): Int =
        currentY.coerceIn(0, (screenHeight - height).coerceAtLeast(0))
}
