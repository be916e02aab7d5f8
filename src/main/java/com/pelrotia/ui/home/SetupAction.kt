package com.pelrotia.ui.home

/** Setup action types with their wire identifiers. */
internal enum class SetupAction(val wire: String) {
    /**
     * These wire strings are the identifiers, not the constant names.
     */
    DEPLOY("deploy"),
    SWITCH_RUNTIME("switch_runtime"),
    INSTALL_ANDROID_AUTO("install_android_auto"),
    ALIGN_ANDROID_AUTO("align_android_auto");
}
