/*
 * Checks how KmDisplayActivity routes input. Key callbacks return true for keys it handles for
 * projection and false for keys it leaves to the car app, and it logs under the KM_Rotary tag,
 * which the tests read through ShadowLog. Rotary scroll events go through the static
 * dispatchGenericMotion, which turns a rotary turn into D-pad presses and leaves other motion
 * unhandled.
 */
package com.pelrotia.ui.aa

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KmDisplayActivityTest {
    private val activity = Robolectric.buildActivity(KmDisplayActivity::class.java).setup().get()

    /**
     * Builds a key-down event. The defaults give a current timestamp and device id 3, which is not
     * the virtual keyboard id.
     */
    private fun key(keyCode: Int, eventTime: Long = SystemClock.uptimeMillis(), deviceId: Int = 3) =
        KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0)

    private fun rotaryLogs() = ShadowLog.getLogsForTag("KM_Rotary").map { it.msg }

    @Test
    fun projectionKeysAreConsumedAndOthersGoToAndroidAuto() {
        // DPAD_DOWN is consumed on both down and up, while MEDIA_NEXT is passed on for both.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, key(KeyEvent.KEYCODE_DPAD_DOWN)))
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, key(KeyEvent.KEYCODE_DPAD_DOWN)))
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, key(KeyEvent.KEYCODE_MEDIA_NEXT)))
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, key(KeyEvent.KEYCODE_MEDIA_NEXT)))

        // An unadapted key also falls through, logged at info once, then at debug.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_F1, key(KeyEvent.KEYCODE_F1)))
        // The second F1 press is the one that should appear at DEBUG.
        activity.onKeyDown(KeyEvent.KEYCODE_F1, key(KeyEvent.KEYCODE_F1))
        val unadapted = ShadowLog.getLogsForTag("KM_Rotary").filter { "not adapted" in it.msg }
        assertEquals(listOf(android.util.Log.INFO, android.util.Log.DEBUG), unadapted.map { it.type })
    }

    @Test
    fun androidAutosSyntheticBackDuplicateIsDropped() {
        // An ordinary BACK is consumed without the duplicate log. A BACK with event time 0 from
        // the virtual keyboard device is treated as the synthetic duplicate.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK)))
        assertFalse("consumed AA synthetic BACK duplicate" in rotaryLogs())
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK, eventTime = 0, deviceId = KeyCharacterMap.VIRTUAL_KEYBOARD))
        assertTrue("consumed AA synthetic BACK duplicate" in rotaryLogs())
    }

    @Test
    fun aRotaryTurnPressesTheDpadPerNotch() {
        // An AXIS_VSCROLL of -2 from a rotary encoder becomes DPAD_DOWN with repeat=2: one press
        // per notch, and negative means down.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_VSCROLL, -2f) }
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val turn = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0)
        assertTrue(KmDisplayActivity.dispatchGenericMotion(activity, turn))
        assertTrue(rotaryLogs().any { it.endsWith("-> key=${KeyEvent.KEYCODE_DPAD_DOWN} repeat=2") })
        // A hover move is not a rotary scroll, so dispatchGenericMotion returns false.
        val hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 0f, 0f, 0)
        assertFalse(KmDisplayActivity.dispatchGenericMotion(activity, hover))
    }
}
