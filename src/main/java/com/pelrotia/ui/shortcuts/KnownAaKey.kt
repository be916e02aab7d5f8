/*
 * One car key: its key code with name, summary and icon resource ids.
 */
package com.pelrotia.ui.shortcuts

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class KnownAaKey(
    val keyCode: Int,
    @param:StringRes val nameRes: Int,
    @param:StringRes val summaryRes: Int,
    @param:DrawableRes val iconRes: Int,
)
