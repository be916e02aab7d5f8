/*
 * Checks DispatchOnce, which keeps the first claimed value with its source and runs a body at most
 * once with them. runOnce before any claim does nothing and returns false, and a later claim is
 * refused. A null claim throws and leaves the object unclaimed, and a body that throws still
 * counts as run.
 */
package com.pelrotia.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DispatchOnceTest {
    @Test
    fun keepsTheFirstClaimAndRunsTheBodyOnce() {
        val once = DispatchOnce<String>()
        val runs = mutableListOf<String>()
        // Nothing is claimed yet, so the body is skipped and false is returned.
        assertFalse(once.runOnce { v, s -> runs += "$v/$s" })
        assertTrue(once.claim("display-1", "listener"))
        // The second claim is refused, and the first value and source stay.
        assertFalse(once.claim("display-2", "poll"))
        assertEquals("display-1" to "listener", once.value() to once.source())
        assertTrue(once.runOnce { v, s -> runs += "$v/$s" })
        assertFalse(once.runOnce { v, s -> runs += "$v/$s" })
        assertEquals(listOf("display-1/listener"), runs)
    }

    @Test
    fun refusesNullAndNeverRetriesAThrowingBody() {
        val once = DispatchOnce<Int>()
        try {
            once.claim(null, "x"); fail()
        } catch (_: IllegalArgumentException) {
        }
        assertFalse(once.isClaimed())
        once.claim(1, "x")
        try {
            // The exception reaches the caller, yet hasRun turns true, so the body is never
            // retried.
            once.runOnce { _, _ -> throw IllegalStateException("boom") }; fail()
        } catch (_: IllegalStateException) {
        }
        assertTrue(once.hasRun())
        assertFalse(once.runOnce { _, _ -> fail() })
    }
}
