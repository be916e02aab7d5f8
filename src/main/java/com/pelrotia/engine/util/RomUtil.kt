package com.pelrotia.engine.util

import android.os.SystemProperties

/** ROM detection for ROM-specific behaviour. */
object RomUtil {
    /** MIUI / HyperOS builds carry a MIUI UI version name. */
    val isMiui: Boolean by lazy {
        runCatching { SystemProperties.get("ro.miui.ui.version.name", "").isNotEmpty() }.getOrDefault(false)
    }
}
