package com.pelrotia.ui.aa

import android.view.KeyEvent
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pure mapping of a head-unit rotary turn (a scroll value) to D-pad presses on the projection.
 */
object RotaryNavigation {

    /** Press [keyCode] [repeatCount] times; a count of 0 presses nothing. */
    data class Command(val keyCode: Int, val repeatCount: Int)

    /** One notch of a rotary controller reports a scroll of 1; a fast spin reports several. */
    private const val MAX_REPEAT = 10

    /**
     * Turning up (positive scroll) moves the focus up, turning down moves it down; the repeat is the
     * number of notches, capped at [MAX_REPEAT]. Zero or NaN has no command.
     */
    @JvmStatic
    fun commandFor(scroll: Float): Command? {
        if (scroll == 0f || scroll.isNaN()) return null
        val keyCode = if (scroll > 0f) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_DOWN
        // abs of an infinite value rounds to Int.MAX_VALUE, which the cap brings back.
        return Command(keyCode, abs(scroll).roundToInt().coerceAtMost(MAX_REPEAT))
    }
}
