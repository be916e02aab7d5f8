package com.pelrotia.ui.window

import android.view.View
import com.pelrotia.R
import com.pelrotia.runMain
import com.pelrotia.ui.aa.AaVirtualDisplayAdapter
import com.pelrotia.ui.aa.dispatchProjectionGestureContinuation
import com.pelrotia.ui.aa.moveSecondTaskToFront
import com.pelrotia.ui.aa.toggleRecents
import kotlinx.coroutines.delay

/**
 * Commits the pending recents tap after a short wait: a single tap toggles recents,
 * more taps bring the second task to front. The pending tap is cleared first.
 */
internal class TapCountFlush(
    private val view: View,
    private val window: DisplayWindow,
) {

    suspend fun flush() {
        // The 300 ms wait lets further taps raise the count before it is read.
        delay(300L)
        runMain {
            // Read the pending tap at flush time, not at schedule time.
            val pendingTap = view.getTag(R.id.tap_count) as? DisplayWindow.PendingRecentsTap ?: return@runMain
            // Clearing the tag before dispatch makes any later flush find nothing and return, so
            // each pending tap is handled once.
            view.setTag(R.id.tap_count, null)
            val snapshot = pendingTap.input.snapshot
            window.displayAdapter.dispatchProjectionGestureContinuation(snapshot) { adapter ->
                handleRecentsTap(pendingTap, adapter)
            }
        }
    }

    private fun handleRecentsTap(pendingTap: DisplayWindow.PendingRecentsTap, adapter: AaVirtualDisplayAdapter) {
        // Exactly one tap toggles recents. Any higher count moves the second task to front.
        if (pendingTap.count == 1) {
            adapter.toggleRecents(pendingTap.input)
        } else {
            adapter.moveSecondTaskToFront()
        }
    }
}
