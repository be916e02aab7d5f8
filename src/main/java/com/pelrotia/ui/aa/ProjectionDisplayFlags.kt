package com.pelrotia.ui.aa

/**
 * Virtual display flags, each with the first API level at which it is applied.
 */
val PROJECTION_DISPLAY_FLAGS: List<ProjectionDisplayFlag> = listOf(
    ProjectionDisplayFlag(1, 32, "PUBLIC"),
    ProjectionDisplayFlag(4, 32, "SECURE"),
    ProjectionDisplayFlag(2, 32, "PRESENTATION"),
    ProjectionDisplayFlag(8, 32, "OWN_CONTENT_ONLY"),
    ProjectionDisplayFlag(256, 32, "DESTROY_CONTENT_ON_REMOVAL"),
    ProjectionDisplayFlag(1024, 32, "TRUSTED"),
    ProjectionDisplayFlag(2048, 32, "OWN_DISPLAY_GROUP"),
    ProjectionDisplayFlag(4096, 33, "ALWAYS_UNLOCKED"),
    ProjectionDisplayFlag(8192, 33, "TOUCH_FEEDBACK_DISABLED"),
    ProjectionDisplayFlag(16384, 34, "OWN_FOCUS"),
)

/**
 * The flags that apply at this platform level, combined into one mask.
 */
fun projectionDisplayFlags(sdkInt: Int): Int {
    var bits = 0
    // Example: sdkInt 33 gives 1|4|2|8|256|1024|2048|4096|8192 = 15631, and 34 adds 16384 for
    // 32015. Below 32 the mask is 0.
    for (flag in PROJECTION_DISPLAY_FLAGS) if (sdkInt >= flag.sinceSdk) bits = bits or flag.bit
    return bits
}
