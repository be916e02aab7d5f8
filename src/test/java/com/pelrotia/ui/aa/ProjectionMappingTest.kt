package com.pelrotia.ui.aa

import org.junit.Assert.assertEquals
import org.junit.Test

/** The pure mapping of the car screen's wallpaper crop. */
class ProjectionMappingTest {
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
