/*
 * Names each check; declaration order sets the order of skeleton cards.
 */
package com.pelrotia.ui.home

enum class CheckId {
    ANDROID_VERSION,
    GMS,
    ANDROID_AUTO,
    MIRROR,
}
