/*
 * Covers the display request made with no mirror service published, failure reporting in
 * deliverExactly, how DeathTrackedSlot reacts to deaths of current and replaced values, and the
 * restart and idling behaviour of BrokerGateSupervisor and BrokerGateLoop.
 */
package com.pelrotia.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MirrorClientTest {
    @Test
    fun displayRequestWithoutAMirrorServiceIsNotDelivered() {
        // Nothing is published: the broker bind starts and the request reports no delivery.
        assertFalse(MirrorManager.requestCreateDisplay(1280, 720, 160, object : IVirtualDisplayCreatedListener.Stub() {
            override fun onAvailableDisplay(displayId: Int, available: Boolean) = Unit
        }))
        assertFalse(MirrorManager.isConnected())
    }

    @Test
    fun deliveryReportsFailuresInsteadOfThrowing() {
        val failures = mutableListOf<Throwable>()
        // A body that returns counts as delivered. One that throws returns false and hands the
        // exception to onFailure. A null target returns false without calling deliver, so only one
        // failure is recorded.
        assertTrue(deliverExactly("target", deliver = {}, onFailure = { _, e -> failures += e }))
        assertFalse(deliverExactly("target", deliver = { error("dead") }, onFailure = { _, e -> failures += e }))
        assertFalse(deliverExactly<String>(null, deliver = { error("never") }))
        assertEquals(1, failures.size)
    }

    @Test
    fun aDeathClearsOnlyTheCurrentValueAndReleasesIt() {
        val deaths = mutableMapOf<String, () -> Unit>()
        val dead = mutableSetOf<String>()
        val released = mutableListOf<String>()
        // link stores each value's death callback in deaths and returns a Closeable that removes
        // it. isAlive treats values in dead as dead. release logs each released value.
        val slot = DeathTrackedSlot<String>(
            link = { v, onDeath -> deaths[v] = onDeath; java.io.Closeable { deaths.remove(v) } },
            isAlive = { it !in dead },
            release = { released += it },
        )
        assertTrue(slot.installIfEmpty("a"))
        // installIfEmpty refuses while a value is held.
        assertFalse(slot.installIfEmpty("b"))
        val deathOfA = deaths.getValue("a")
        assertTrue(slot.replace("b"))
        // The replaced value's late death leaves the new one in place.
        deathOfA()
        assertEquals("b", slot.current())
        dead += "c"
        // replace refuses a value that is already dead, so b stays.
        assertFalse(slot.replace("c"))
        deaths.getValue("b")()
        // b's death clears the slot and releases b. a was replaced rather than released, so only b
        // is listed.
        assertEquals(null, slot.current())
        assertEquals(listOf("b"), released)
        // Clearing a value the slot no longer holds returns false.
        assertFalse(slot.clear("b"))
    }

    @Test
    fun brokerGateRestartsAFailedGateAFewTimesThenStops() {
        val stops = mutableListOf<Pair<Int, Boolean>>()
        var runs = 0
        // With 2 the gate runs three times. The stop callback gets the attempt index and whether
        // retries are exhausted, which is true only on the last attempt.
        BrokerGateSupervisor(2, 10L, { runs++; error("gate") }, { _, n, exhausted -> stops += n to exhausted }, {}).run()
        assertEquals(3, runs)
        assertEquals(listOf(0 to false, 1 to false, 2 to true), stops)

        var rounds = 0
        val idleSeen = mutableListOf<Boolean>()
        // The round lambda receives the dormant flag: false on the first round, then true after
        // that round returned idling. Round 2's failure does not end the loop, while round 3's
        // exception escapes run.
        val loop = BrokerGateLoop(5L, 2, { dormant ->
            idleSeen += dormant
            if (++rounds == 1) GateRound(idling = true, delayMs = 1) else error("round $rounds")
        }, {}, { _, _, _ -> })
        try {
            loop.run()
        } catch (e: IllegalStateException) {
            assertEquals("round 3", e.message)
        }
        assertEquals(listOf(false, true, true), idleSeen)
    }
}
