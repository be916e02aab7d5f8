package com.pelrotia.ui.aa

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure mappings of the car screen: rotary turns, key routes and the wallpaper crop. */
class ProjectionMappingTest {
    @Test
    fun rotaryTurnsBecomeRepeatedDpadPresses() {
        assertEquals(RotaryNavigation.Command(KeyEvent.KEYCODE_DPAD_UP, 1), RotaryNavigation.commandFor(1f))
        assertEquals(RotaryNavigation.Command(KeyEvent.KEYCODE_DPAD_DOWN, 3), RotaryNavigation.commandFor(-3f))
        // A fast spin is capped; a fraction of a notch is consumed without a press.
        assertEquals(10, RotaryNavigation.commandFor(Float.POSITIVE_INFINITY)!!.repeatCount)
        assertEquals(0, RotaryNavigation.commandFor(0.2f)!!.repeatCount)
        assertNull(RotaryNavigation.commandFor(0f))
        assertNull(RotaryNavigation.commandFor(Float.NaN))
    }

    @Test
    fun keysRouteToTheProjectionOrToAndroidAuto() {
        assertEquals(ProjectionKeyRoute.PROJECTED_DISPLAY, projectionKeyRoute(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(ProjectionKeyRoute.PROJECTED_DISPLAY, projectionKeyRoute(KeyEvent.KEYCODE_BACK))
        assertEquals(ProjectionKeyRoute.ANDROID_AUTO, projectionKeyRoute(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertEquals(ProjectionKeyRoute.UNHANDLED, projectionKeyRoute(KeyEvent.KEYCODE_F1))
        assertTrue(projectionConsumesKeyUp(KeyEvent.KEYCODE_BACK))
        assertFalse(projectionConsumesKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT))
    }

    @Test
    fun wallpaperIsCentreCroppedAndSubsampledNoFurtherThanNeeded() {
        // A square onto a landscape display keeps the full width and the middle band.
        assertEquals(WallpaperScaling.Crop(0, 437, 2000, 1562), WallpaperScaling.centerCropSrc(2000, 2000, 1920, 1080))
        // A landscape image onto a portrait display keeps the middle columns.
        assertEquals(WallpaperScaling.Crop(1320, 0, 2680, 2400), WallpaperScaling.centerCropSrc(4000, 2400, 1080, 1906))
        assertEquals(WallpaperScaling.Crop(0, 0, 0, 0), WallpaperScaling.centerCropSrc(0, 0, 1920, 1080))

        assertEquals(2, WallpaperScaling.centerCropSampleSize(4000, 3000, 1920, 1080))
        assertEquals(1, WallpaperScaling.centerCropSampleSize(1000, 1000, 1920, 1080))
        assertEquals(1, WallpaperScaling.centerCropSampleSize(-1, -1, 1920, 1080))
    }
}
