package com.pelrotia.ui.window

import com.pelrotia.R
import com.pelrotia.engine.TipUtil

/**
 * "Push to car" with nothing to push: shows a short toast.
 */
internal class PushToCarNoneNotice(private val window: DisplayWindow) {
    fun run() {
        val pushNoneMsg = window.mContext.getString(R.string.ctrl_push_to_car_none)
        // The message is resolved from the window's context before the toast is shown.
        TipUtil.showToastRaw(pushNoneMsg)
    }
}
