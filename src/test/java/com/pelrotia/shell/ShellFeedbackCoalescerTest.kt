package com.pelrotia.shell

import org.junit.Assert.assertEquals
import org.junit.Test

class ShellFeedbackCoalescerTest {
    @Test
    fun repeatsOfOneSlotAreSuppressedWithinTheWindow() {
        val c = ShellFeedbackCoalescer(windowMs = 300)
        // A suppressed call does not move the window: 1300 is 300 after the last showing.
        assertEquals(listOf(true, false, false, true), listOf(1_000L, 1_200L, 1_299L, 1_300L).map { c.shouldShow("a", it) })
    }

    @Test
    fun anotherSlotShowsAtOnceAndTakesOverTheWindow() {
        val c = ShellFeedbackCoalescer(windowMs = 300)
        assertEquals(listOf(true, true, true, false), listOf("a" to 1_000L, "b" to 1_010L, "a" to 1_020L, "a" to 1_030L).map { (slot, t) -> c.shouldShow(slot, t) })
    }

    @Test
    fun aClockBeforeTheLastShowingDoesNotSuppress() {
        val c = ShellFeedbackCoalescer(windowMs = 300)
        c.shouldShow("a", 5_000)
        assertEquals(true, c.shouldShow("a", 4_900))
    }
}
