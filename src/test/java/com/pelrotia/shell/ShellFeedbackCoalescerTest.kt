/*
 * Checks ShellFeedbackCoalescer.shouldShow, which hides a repeat of the same slot that comes
 * within windowMs of that slot's last showing.
 */
package com.pelrotia.shell

import org.junit.Assert.assertEquals
import org.junit.Test

class ShellFeedbackCoalescerTest {
    @Test
    fun anotherSlotShowsAtOnceAndTakesOverTheWindow() {
        val c = ShellFeedbackCoalescer(windowMs = 300)
        // Times 1000, 1010, 1020, 1030: "b" shows and takes over the window, so "a" at 1020 shows
        // again, but "a" at 1030 is hidden.
        assertEquals(listOf(true, true, true, false), listOf("a" to 1_000L, "b" to 1_010L, "a" to 1_020L, "a" to 1_030L).map { (slot, t) -> c.shouldShow(slot, t) })
    }

    @Test
    fun aClockBeforeTheLastShowingDoesNotSuppress() {
        val c = ShellFeedbackCoalescer(windowMs = 300)
        c.shouldShow("a", 5_000)
        assertEquals(true, c.shouldShow("a", 4_900))
    }
}
