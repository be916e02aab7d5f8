package com.pelrotia.coreapi.input

/**
 * Where a key's default action is routed.
 */
enum class KeyDefaultRoute {
    /** Route to Android Auto. */
    ANDROID_AUTO,

    /** Route to the screen-projection page. */
    PROJECTION,
}
