package com.pelrotia.ui.aa

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Centre-crop geometry for the projection wallpaper: which part of a source bitmap covers a
 * display of another aspect, and how much it can be subsampled while decoding.
 */
internal object WallpaperScaling {

    /** Source region in source pixels; right and bottom are exclusive. */
    data class Crop(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * The largest centred region of a [srcW]x[srcH] source with the aspect of [dstW]x[dstH]: scaled
     * up to the destination, it covers it exactly. Invalid sizes give the whole source.
     */
    fun centerCropSrc(srcW: Int, srcH: Int, dstW: Int, dstH: Int): Crop {
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) return Crop(0, 0, max(srcW, 0), max(srcH, 0))
        // The axis that needs the larger scale is used whole; the other is trimmed equally on both
        // sides. Example: 1000x1000 onto 1920x1080 keeps 1000x563 from top 219.
        val scale = max(dstW.toFloat() / srcW, dstH.toFloat() / srcH)
        val cropW = (dstW / scale).roundToInt().coerceIn(1, srcW)
        val cropH = (dstH / scale).roundToInt().coerceIn(1, srcH)
        val left = (srcW - cropW) / 2
        val top = (srcH - cropH) / 2
        return Crop(left, top, left + cropW, top + cropH)
    }

    /**
     * The largest power-of-two sample size that still leaves the decoded bitmap at least as large as
     * the centre crop needs ([reqW]x[reqH] covered); 1 for unknown sizes.
     */
    fun centerCropSampleSize(srcW: Int, srcH: Int, reqW: Int, reqH: Int): Int {
        if (srcW <= 0 || srcH <= 0 || reqW <= 0 || reqH <= 0) return 1
        var sample = 1
        // Both sampled axes must stay at least the requested size, or the crop would be scaled up
        // from fewer pixels; the tighter axis limits the sample. Example: 4000x3000 for 1920x1080
        // gives 2.
        val limit = minOf(srcW.toFloat() / reqW, srcH.toFloat() / reqH)
        while (sample * 2 <= limit) sample *= 2
        return sample
    }
}
