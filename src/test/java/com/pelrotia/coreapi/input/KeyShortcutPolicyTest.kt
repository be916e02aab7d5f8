/*
 * Tests KeyShortcutPolicy.resolve, which maps a config, a key code and a gesture to one of
 * Execute, SendToProjection or PassToAndroidAuto. The cases cover rule choice among duplicates,
 * the protected DPAD centre key, and the fallback to the config's default route.
 */
package com.pelrotia.coreapi.input

import android.view.KeyEvent
import com.pelrotia.coreapi.input.KeyGesture.LONG_PRESS
import com.pelrotia.coreapi.input.KeyGesture.TAP
import com.pelrotia.coreapi.input.ResolvedKeyAction.Execute
import com.pelrotia.coreapi.input.ResolvedKeyAction.PassToAndroidAuto
import com.pelrotia.coreapi.input.ResolvedKeyAction.SendToProjection
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyShortcutPolicyTest {
    private val shell = KeyShortcutAction.RunShell("input keyevent 3")
    private val app = KeyShortcutAction.OpenApp("com.x", 0)

    @Test
    fun resolvesTapAndLongPressFromTheFirstEnabledRule() {
        // Two rules share key 100 and the disabled one comes first, so resolution must skip it and
        // use the enabled one.
        val config = KeyShortcutConfig(rules = listOf(
            KeyShortcutRule(100, "off", enabled = false, tapAction = app),
            KeyShortcutRule(100, "on", tapAction = shell, longPressAction = KeyShortcutAction.Projection),
            KeyShortcutRule(101, "aa", tapAction = KeyShortcutAction.AndroidAuto),
        ))
        assertEquals(Execute(shell), KeyShortcutPolicy.resolve(config, 100, TAP))
        // A Projection action resolves to SendToProjection, not to Execute.
        assertEquals(SendToProjection, KeyShortcutPolicy.resolve(config, 100, LONG_PRESS))
        assertEquals(PassToAndroidAuto, KeyShortcutPolicy.resolve(config, 101, TAP))
    }

    @Test
    fun protectedKeysAlwaysStayWithAndroidAuto() {
        // The DPAD centre key has rules for both gestures and the route favours projection, yet
        // both gestures still pass to Android Auto.
        val config = KeyShortcutConfig(defaultRoute = KeyDefaultRoute.PROJECTION,
            rules = listOf(KeyShortcutRule(KeyEvent.KEYCODE_DPAD_CENTER, "c", tapAction = app, longPressAction = app)))
        assertEquals(PassToAndroidAuto, KeyShortcutPolicy.resolve(config, KeyEvent.KEYCODE_DPAD_CENTER, TAP))
        assertEquals(PassToAndroidAuto, KeyShortcutPolicy.resolve(config, KeyEvent.KEYCODE_DPAD_CENTER, LONG_PRESS))
    }

    @Test
    fun inheritDefaultMissingAndDisabledRulesFollowTheDefaultRoute() {
        // Key 100 sets only a long press, so its tap keeps the constructor default; key 101 is
        // disabled; key 999 has no rule at all.
        val rules = listOf(
            KeyShortcutRule(100, "inherit", longPressAction = app),
            KeyShortcutRule(101, "disabled", enabled = false, tapAction = app),
        )
        for (route in KeyDefaultRoute.values()) {
            // Only the PROJECTION route sends to projection; every other route passes to Android
            // Auto.
            val expected = if (route == KeyDefaultRoute.PROJECTION) SendToProjection else PassToAndroidAuto
            val config = KeyShortcutConfig(defaultRoute = route, rules = rules)
            assertEquals(expected, KeyShortcutPolicy.resolve(config, 100, TAP))
            assertEquals(expected, KeyShortcutPolicy.resolve(config, 101, TAP))
            assertEquals(expected, KeyShortcutPolicy.resolve(config, 999, LONG_PRESS))
        }
    }
}
