/*
 * Checks that ShellFeedbackPresenter turns a slot, a label and an outcome into a toast reading
 * "label: phrase", coalescing repeats per slot. Toasts are posted to the main looper, so latest
 * idles it before reading the newest text.
 */
package com.pelrotia.shell

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShellFeedbackPresenterTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun latest(): String {
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun showsAToastAndCoalescesRepeatsOfASlot() {
        // The default coalescer hides the second identical show. Advancing the fake clock 300 ms
        // lets the BUSY show through as a second toast.
        val p = ShellFeedbackPresenter()
        p.show(ctx, "slot-1", "Wipe", ShellFeedbackKind.PERFORMED)
        assertEquals("Wipe: done", latest())
        p.show(ctx, "slot-1", "Wipe", ShellFeedbackKind.PERFORMED)
        ShadowLooper.idleMainLooper()
        assertEquals(1, ShadowToast.shownToastCount())
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        p.show(ctx, "slot-1", "Wipe", ShellFeedbackKind.BUSY)
        assertEquals("Wipe: still running", latest())
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun failureDetailFollowsOnlyANonZeroExitOrAnError() {
        // A zero window turns coalescing off, so every show toasts. A non-zero exit adds "(exit N:
        // summary)". Exit 0 with a blank summary adds nothing. UNAVAILABLE adds only the summary
        // in parentheses.
        val p = ShellFeedbackPresenter(ShellFeedbackCoalescer(windowMs = 0))
        p.show(ctx, "s", "Run", ShellFeedbackKind.FAILED, exitCode = 2, errorSummary = "not found")
        assertEquals("Run: failed (exit 2: not found)", latest())
        p.show(ctx, "s", "Run", ShellFeedbackKind.TIMEOUT, exitCode = 0, errorSummary = " ")
        assertEquals("Run: timed out", latest())
        p.show(ctx, "s", "Run", ShellFeedbackKind.UNAVAILABLE, errorSummary = "no root")
        assertEquals("Run: not available now (no root)", latest())
    }
}
