package com.pelrotia.ui.window

import com.pelrotia.engine.log

/**
 * The mirror master switch changed while the window was kept alive: cancel the pending
 * destroy job and tear the window down right away.
 */
internal class MirrorSwitchTeardown(private val window: DisplayWindow) {
    fun run() {
        log("KM_DisplayWindow", "mirror master switch changed during keep-alive -> tearing down now")
        // Cancel first so the pending destroy cannot fire after teardown. Null means none is
        // pending.
        window.mDestroyJob?.cancel()
        window.finishDestroy()
    }
}
