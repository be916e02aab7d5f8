package com.pelrotia.ui.window

/**
 * Pure math for scaling the mirror panel so the virtual display frame fits the available area.
 *
 * Every helper is side-effect-free and framework-free so it can be unit-tested with plain values.
 */
object MirrorPanelScale {

    /** Invalid sizes → 1.0; else the smaller axis factor. */
    fun fit(
        vdWidth: Int,
        vdHeight: Int,
        availWidth: Int,
        availHeight: Int
    ): Float {
        // Any zero or negative size returns 1 (no scaling), which avoids dividing by zero and
        // negative factors.
        if (vdWidth <= 0 || vdHeight <= 0 || availWidth <= 0 || availHeight <= 0) return 1f
        // Picking the smaller factor keeps the whole frame visible. For example, 1920x1080 into
        // 1080x1920 gives min(0.5625, 1.78) = 0.5625.
        return minOf(availWidth.toFloat() / vdWidth, availHeight.toFloat() / vdHeight)
    }

    /**
     * Phone overload. [chromeHeight] is subtracted from the phone height (negative values count as 0).
     */
    fun fitPhone(
        vdWidth: Int,
        vdHeight: Int,
        phoneWidth: Int,
        phoneHeight: Int,
        chromeHeight: Int
    ): Float = fit(vdWidth, vdHeight, phoneWidth, phoneHeight - chromeHeight.coerceAtLeast(0))
}
