package com.pelrotia

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** A dispatcher that posts blocks straight to the main [Looper]. */
internal object KmMainDispatcher : CoroutineDispatcher() {
    private val handler = Handler(Looper.getMainLooper())
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Always posts, even from the main thread, so a block never runs inline within its caller.
        handler.post(block)
    }

    override fun toString(): String = "km-main"
}
