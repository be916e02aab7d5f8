/*
 * Tests DrivingStateCodec's JSON encoding and validation, and DrivingStateRouter, which takes a
 * machine, a signal and a rule and returns the next machine with an effect. The router tests
 * thread the machine through step, which keeps each returned machine for the next signal. A rule
 * side left null means no action for that state.
 */
package com.pelrotia.coreapi.input

import com.pelrotia.coreapi.input.DrivingState.DRIVING
import com.pelrotia.coreapi.input.DrivingState.PARKED
import com.pelrotia.coreapi.input.DrivingState.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** DrivingStateCodec and DrivingStateRouter. */
class DrivingStateTest {
    private val home = KeyShortcutAction.OpenHome
    private val shell = KeyShortcutAction.RunShell("am start -n a/.B")

    @Test
    fun codecRoundTripsAndLeavesAbsentSidesOut() {
        val config = DrivingStateConfig(revision = 4, rule = DrivingStateRule(onParked = shell, onDriving = KeyShortcutAction.BringAppToFront("p", 0)))
        // Encoding and then decoding a config returns an equal Valid config.
        assertEquals(DrivingStateCodec.Result.Valid(config), DrivingStateCodec.decode(DrivingStateCodec.encode(config)))
        assertEquals(DrivingStateCodec.DEFAULT_JSON, DrivingStateCodec.encode(DrivingStateConfig()))
        // A null onParked decodes as an absent side.
        assertEquals(DrivingStateCodec.Result.Valid(DrivingStateConfig(rule = DrivingStateRule(onDriving = home))),
            DrivingStateCodec.decode("""{"schemaVersion":1,"revision":0,"rule":{"onParked":null,"onDriving":{"type":"OPEN_HOME"}}}"""))
    }

    @Test
    fun codecRejectsMalformedAndNonVehicleActions() {
        // Passes when decoding gives Invalid with a reason containing the given text; the failure
        // message shows the input and the result.
        fun invalid(raw: String?, reason: String) {
            val r = DrivingStateCodec.decode(raw)
            assertTrue("$raw → $r", r is DrivingStateCodec.Result.Invalid && reason in r.reason)
        }
        invalid("  ", "json is empty")
        invalid("""{"schemaVersion":2,"revision":0,"rule":{}}""", "unsupported schema 2")
        invalid("""{"schemaVersion":1,"revision":-1,"rule":{}}""", "non-negative")
        invalid("""{"schemaVersion":1,"revision":0}""", "rule")
        invalid("""{"schemaVersion":1,"revision":0,"rule":{"onParked":{"type":"RUN_SHELL","command":" "}}}""", "blank")
        // These action types are refused in a driving-state rule even though the key shortcut
        // codec accepts them.
        for (type in listOf("OPEN_RECENTS", "PROJECTION_BACK", "INHERIT_DEFAULT", "ANDROID_AUTO", "PROJECTION"))
            invalid("""{"schemaVersion":1,"revision":0,"rule":{"onDriving":{"type":"$type"}}}""", "vehicle state")
    }

    @Test
    fun routerSeedsOnFirstSignalThenFiresOnChange() {
        val rule = DrivingStateRule(onParked = home, onDriving = shell)
        var m = DrivingStateMachine()
        // Runs one signal through the router, stores the new machine in m and returns only the
        // effect.
        fun step(signal: DrivingState): DrivingStateEffect = DrivingStateRouter.onSignal(m, signal, rule).also { m = it.first }.second

        assertEquals(DrivingStateEffect.None, step(UNKNOWN))
        // The first known state seeds the machine without firing.
        assertEquals(DrivingStateEffect.None, step(PARKED))
        assertEquals(PARKED, m.committed)
        assertEquals(DrivingStateEffect.None, step(PARKED))
        // A change of committed state fires the action for the new state.
        assertEquals(DrivingStateEffect.Run(DRIVING, shell), step(DRIVING))
        // UNKNOWN keeps the committed state: going back to DRIVING does not fire again.
        assertEquals(DrivingStateEffect.None, step(UNKNOWN))
        assertEquals(DRIVING, m.committed)
        assertEquals(DrivingStateEffect.None, step(DRIVING))
        assertEquals(DrivingStateEffect.Run(PARKED, home), step(PARKED))
        // A new session seeds again without firing.
        m = DrivingStateRouter.onSessionEnd(m)
        assertEquals(DrivingStateEffect.None, step(DRIVING))
    }

    @Test
    fun routerCommitsAChangeWithoutAnAction() {
        // The rule has no onDriving action, so the change commits with no effect.
        val (next, effect) = DrivingStateRouter.onSignal(DrivingStateMachine(PARKED), DRIVING, DrivingStateRule(onParked = home))
        assertEquals(DrivingStateEffect.None, effect)
        assertEquals(DRIVING, next.committed)
    }
}
