/*
 * Lists the two focus owners; barHasFocus is true only for NATIVE_BAR.
 */
package com.pelrotia.ui.aa.focus

enum class ProjectionFocusOwner(val barHasFocus: Boolean) {
    NATIVE_BAR(true),
    PROJECTED_CONTENT(false),
}
