package com.pelrotia.ui.aa

/** Where a key event is routed during projection. */
internal enum class ProjectionKeyRoute {
    ANDROID_AUTO,

    PROJECTED_DISPLAY,

    UNHANDLED
}
