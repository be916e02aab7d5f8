package com.pelrotia.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared spacing constants for the tab screens.
 */
object TabLayout {
    /**
     * Horizontal content inset, the same 12dp as ContentInsetBottom.
     */
    val ContentInsetH: Dp = 12.dp

    /**
     * Scroll-end padding below the last row.
     */
    val ContentInsetBottom: Dp = 12.dp

    /** Vertical gap between stacked cards. */
    val CardInsetV: Dp = 6.dp
}
